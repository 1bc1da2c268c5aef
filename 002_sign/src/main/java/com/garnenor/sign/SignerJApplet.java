/*
 * Prepares a 300 by 300 pixel applet in init, then in start checks that the commons-logging
 * LogFactory class loads and that JCPProcessor reports JCP as installed and working. The first
 * failed check shows an error dialog and leaves the applet empty. When every check passes, it
 * builds a SignJPanel, runs it on a new thread and adds it as the only component. Progress
 * messages and stack traces go to System.out.
 */
package com.garnenor.sign;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JApplet;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class SignerJApplet extends JApplet {
    private static final long serialVersionUID = 1L;
    // Изменить размер (в пикселях) основока окна
    private static final int WIDTH_APPLET = 300;
    private static final int HEIGHT_APPLET = 300;

    /**
     * Вызывается при загрузке апплета
     */
    @Override
    public void init() {
        System.out.println("Инициализация...");
        // A failure to set the system look and feel is only printed, and init goes on with the
        // default style.
        try {
            // Назначаем аппликашке системный стиль
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException e) {
            printException(e);
        } catch (InstantiationException e) {
            printException(e);
        } catch (IllegalAccessException e) {
            printException(e);
        } catch (UnsupportedLookAndFeelException e) {
            printException(e);
        }

        // Назначаем фиксированные размеры окна
        System.out.println("Установка размеров апплета...");
        // The same size is set as current, preferred, minimum and maximum size, so each of these
        // queries returns 300 by 300.
        this.setSize(WIDTH_APPLET, HEIGHT_APPLET);
        this.resize(WIDTH_APPLET, HEIGHT_APPLET);
        this.setPreferredSize(new Dimension(WIDTH_APPLET, HEIGHT_APPLET));
        this.setMinimumSize(new Dimension(WIDTH_APPLET, HEIGHT_APPLET));
        this.setMaximumSize(new Dimension(WIDTH_APPLET, HEIGHT_APPLET));

        System.out.println("Инициализация успешно выполнена");
    }

    /**
     * Prints the stack trace to System.out as a single string rather than to System.err.
     */
    private void printException(Exception e) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(out);
        e.printStackTrace(ps);
        System.out.println(new String(out.toByteArray()));
    }

    /**
     * Выполнение при запуске апплета
     */
    @Override
    public void start() {
        // Loading LogFactory by name tests that commons-logging is on the classpath; on failure,
        // start returns before JCP is checked or any interface is built.
        try {
            System.out.println("проверка common-logging");
            Class.forName("org.apache.commons.logging.LogFactory");
            System.out.println("проверка common-logging - ОК!");
        } catch (Exception e) {
            System.out.println("common-logging not found");
            JOptionPane.showMessageDialog(this, "commons-logging-1.1.1.jar не установлен. Попробуйте установить его",
                    "Сообщение об ошибке", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // проверка работы JCP и установка
        if (isInstallJCP()) {
            // Построение главного окна и визуальных компонентов
            System.out.println("Построение графического интерфейса...");
            SignJPanel signJPanel = new SignJPanel(this);
            System.out.println("Графический интерфейс построен!");

            System.out.println("Создание отдельного потока...");
            // SignJPanel must be Runnable to be passed here; its thread starts before the panel is
            // added to the applet.
            Thread t = new Thread(signJPanel);
            t.start();
            System.out.println("Отдельный поток создан");

            // Создаем контейнер и вешаем сетку
            GridBagLayout gbl = new GridBagLayout();
            setLayout(gbl);
            // Создаем настройки сетки и расставлем компоненты на экране
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.0;
            c.weighty = 1.0;
            gbl.setConstraints(signJPanel, c);
            // Добавляем все графические элементы в аплет
            add(signJPanel);
            System.out.println("Апплет успешно запущен");
        }
    }

    /**
     * @return boolean - true - если все ОК! false - сообщение об ошибке
     */
    private boolean isInstallJCP() {
        // проверка JCP установлен или нет
        if (JCPProcessor.checkJCP()) {
            // проверка работы JCP
            if (JCPProcessor.checkJCPwork()){
                // The install check runs first, so the work check is only tried once JCP is found.
                System.out.println("JCP работает");
                return true;
            } else {
                System.out.println("JCP не работает");
                JOptionPane.showMessageDialog(this, "JCP не работает. Попробуйте переустановить его",
                        "Сообщение об ошибке", JOptionPane.ERROR_MESSAGE);
            }
        } else {
            System.out.println("JCP не установлен");
            JOptionPane.showMessageDialog(this, "JCP не установлен. Загрузите и установите JCP",
                    "Сообщение об ошибке", JOptionPane.ERROR_MESSAGE);
        }
        // Reached after either error dialog; start then adds nothing.
        return false;
    }
}
