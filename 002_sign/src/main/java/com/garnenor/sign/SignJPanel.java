/*
 * Builds the applet's main Swing panel: a single-selection table of key containers gathered from
 * every JCP key store type, a password field, and sign and cancel buttons. The constructor fills
 * the table by asking JCPProcessor for the store type names and then, for each store, its aliases
 * and certificate text, wrapping each triple in a StoreConteiner row of a ConteinerTableModel.
 * Pressing the sign button or Enter in the password field passes the selected row and password to
 * KeyStoreBean.init, signs the bundled auth.xml with XMLSignDoc, Base64-encodes the result and
 * hands it to the page's setCertificate function. The applet then closes. Failures go to the
 * console and to error dialogs through printError.
 */
package com.garnenor.sign;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import netscape.javascript.JSObject;

import ru.CryptoPro.JCP.tools.LicenseException;

import sun.misc.BASE64Encoder;

/**
 * Класс формирует основную панель аплета.
 * Панель содержит: список сертификатов из всех хранилищ,
 * поле с паролем контейнера, кнопку авторизации
 * и кнопку отмены.
 */

public class SignJPanel extends JPanel implements ActionListener, Runnable {
    private static final long serialVersionUID = 1L;

    /**
     * Ten columns wide; its name is also "Sign", so Enter in this field takes the same path as the
     * sign button.
     */
    private JPasswordField password = new JPasswordField(10);

    /**
     * Keeps its default empty model unless addCertificates finds at least one container.
     */
    private JTable table = new JTable();

    /**
     * Handed to JSObject.getWindow to reach the hosting page's JavaScript.
     */
    private SignerJApplet ownerApplet;

    /**
     * Конструктор класса
     * @param ownerApplet - владелец
     */
    public SignJPanel(SignerJApplet ownerApplet) {

        // Stored first, because the sign and cancel paths call the page through this applet.
        this.ownerApplet = ownerApplet;

        // Выбираем цвет панели
        this.setBackground(new Color(0xF7F7F7));

        // Устанавливаем менеджер управления расположением компонентов на панели
        GridBagLayout gbl = new GridBagLayout();
        this.setLayout(gbl);

        // GridBagConstraints передаются связкам компонентов и ложэтах
        GridBagConstraints c = new GridBagConstraints();

        // Заполняем отступы от краев
        c.insets = new Insets(10, 10, 10, 10);
        // общий вес всех столбцов
        c.weightx = 1;
        // каждый компонент по умолчанию последний в своей строке
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.WEST;

        JLabel certLabel = new JLabel("Выберите сертификат:");
        // GridBagLayout keeps its own copy of the constraints, so the same object can be changed
        // and reused for each later component.
        gbl.setConstraints(certLabel, c);
        this.add(certLabel);

        // With single selection, getSelectedRow identifies exactly one container for signing.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JScrollPane jScrollPane = new JScrollPane(table);
        // fill stays BOTH for every component added after this, including those in addButtons,
        // since the same constraints object is passed on.
        c.fill = GridBagConstraints.BOTH;

        jScrollPane.setPreferredSize(new Dimension(280, 150));
        gbl.setConstraints(jScrollPane, c);
        this.add(jScrollPane);

        System.out.println("Составление списка сертификатов...");
        try {
            // Any exception here is shown in a dialog, but construction continues, so the password
            // field and buttons are still added.
            addCertificates(table);
        } // Заполняем список сертификатов
        catch (Exception e) {
            printError("Неудалось составить список сертификатов. Обратитесь к администратору", e);
        }
        System.out.println("Список сертификатов построен");
        addButtons(gbl, c);
    }

    /**
     * Формирует нижнюю часть панели с паролем и крнопками.
     * @param gbl
     * @param c
     */
    private void addButtons(GridBagLayout gbl, GridBagConstraints c) {
        // Создаем пошписи к полю с паролем закрытого контейнера.
        JLabel passwordLabel = new JLabel("Пароль:");
        // RELATIVE makes the label next-to-last in its row, so the password field, added with
        // REMAINDER, sits beside it and ends the row.
        c.gridwidth = GridBagConstraints.RELATIVE;
        gbl.setConstraints(passwordLabel, c);
        this.add(passwordLabel);

        c.gridwidth = GridBagConstraints.REMAINDER;
        // actionPerformed matches the component name, not the action command, so it is the name
        // that routes Enter here.
        password.setActionCommand("Sign");
        password.setName("Sign");
        password.addActionListener(this);
        gbl.setConstraints(password, c);
        this.add(password);

        // Создаем кнопку подписи вместе с кнопкой Отмена. Слушателем events обоих кнопок должна быть панель.
        c.gridwidth = GridBagConstraints.RELATIVE;
        JButton signButton = new JButton("Авторизоваться");
        JButton cancelButton = new JButton("Отмена");

        signButton.setName("Sign");
        signButton.addActionListener(this);
        gbl.setConstraints(signButton, c);
        this.add(signButton);

        // The name "Cancel" is what actionPerformed checks to close the applet.
        cancelButton.setName("Cancel");
        cancelButton.addActionListener(this);
        gbl.setConstraints(cancelButton, c);
        this.add(cancelButton);
    }

    /**
     * Заполняет таблицу всеми контейнерами из всех возможных хранилищ с указанием ИД
     * @param table таблица для вывода
     */
    private void addCertificates(JTable table) {
        String[] options = null;
        try {
            // Store type names come from the JCP key store configuration; each is opened in turn
            // below.
            options = JCPProcessor.getStores();
        }
        catch (Exception e){
            printError("Неудалось получить имена типов хранилищ JCP", e);
        }

        List<StoreConteiner> elements = new ArrayList<StoreConteiner>();

        for (int i=0; i < options.length; i++) {
            String storeName = options[i];

            // Overwritten on every pass, so after the loop JCPProcessor holds the last store
            // type's name.
            JCPProcessor.setKeyStoreName(storeName);
            Enumeration aliases = null;

            try {
                // getAliases opens the store with a null stream and password and also replaces
                // JCPProcessor's static store, so that too ends up as the last store opened; it
                // returns null when opening fails.
                aliases = JCPProcessor.getAliases(storeName);
            }
            catch (Exception e) {
                printError("Не удалось получить список имен контенеров в хранилище - "+storeName, e);
            }

            // хранилище, которое не удалось открыть, пропускается
            while (aliases != null && aliases.hasMoreElements()) {
                String currentAlias = (String) aliases.nextElement();
                try {
                    // The third value is the subject CN, then " - ", then the decimal serial; for
                    // example, subject "O=Org, CN=Test" with serial 255 gives "Test - 255".
                    elements.add(new StoreConteiner(storeName, currentAlias,
                                               JCPProcessor.getCertInfo(storeName, currentAlias)));
                }
                catch (Exception e) {
                    // A failure on one alias skips only that row; the remaining aliases are still
                    // read.
                    printError("Не удалось получить получить информацию о "+currentAlias+" в "+storeName, e);
                }

            }
        }

        ConteinerTableModel dataModel = new ConteinerTableModel(elements);

        // With no containers, the empty default model stays, getSelectedRow returns -1, and Sign
        // only shows "Выберите сертификат", so the cast in actionPerformed is reached only with
        // this model in place.
        if (elements.size() >= 1) table.setModel(dataModel);
    }


    /**
     * Запускает на выполнение диалог выбора файла.
     * @param option - заголовок диалога
     * @param field - текстовое поле, в которое заносится полное имя файла
     * @return выбраный файл
     */
    @SuppressWarnings("unused")
    private static File getFile(final String option, final JTextField field) {
        JFileChooser chooser = new JFileChooser();
        JFrame frame = new JFrame();

        frame.setTitle(option);

        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setMultiSelectionEnabled(false);

        int retval = chooser.showDialog(frame, option);

        File selected = null;

        if (retval == JFileChooser.APPROVE_OPTION) {
          selected = chooser.getSelectedFile();
        }

        if (selected != null && field != null) {
          field.setText(selected.getPath());
        }

        return selected;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Listeners:

    /**
     * Реализует слушателя событий для кнок: "Отмена" и "Подпись"
     */
    public void actionPerformed(ActionEvent e) {
        // The component's name decides the action, so the button and the password field named
        // "Sign" behave alike.
        if (e.getSource() instanceof Component) {
            Component c = (Component) e.getSource();

            if (c.getName().equals("Sign")) {

                // The wait cursor is reset after the Sign branch, but only on paths that return
                // without closing the applet.
                setCursor(Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));

                // Returns -1 when no row is selected.
                if (table.getSelectedRow() >= 0) {
                    if (password.getText().length() > 0) {

                        char[] pas = password.getPassword();
                        ConteinerTableModel ctm = (ConteinerTableModel)table.getModel();
                        // The selected row index is used directly as the index into the model's
                        // list of containers.
                        StoreConteiner storeConteiner = ctm.getStoreConteiner(table.getSelectedRow());

                        try {
                            System.out.println(storeConteiner.getStoreName()+","+storeConteiner.getConteiner()+","+pas.toString());
                            // The catches below map exceptions from this try block to messages:
                            // key recovery, license, provider, and any other exception.
                            KeyStoreBean.init(storeConteiner.getStoreName(), storeConteiner.getConteiner(), pas);
                            // auth.xml is loaded from the classpath root; if it is missing,
                            // nothing is signed, but the applet still closes below.
                            InputStream input = SignJPanel.class.getResourceAsStream("/auth.xml");
                            if (input != null) {
                                try {


                                    XMLSignDoc xmlSignDoc = new XMLSignDoc();
                                    String res = xmlSignDoc.signDoc(input);
                                    System.out.println(res);

                                    BASE64Encoder encoder = new BASE64Encoder();
                                    // getBytes uses the platform default charset, so the encoded
                                    // bytes depend on it.
                                    String base64Str = encoder.encode(res.getBytes());
                                    System.out.println(base64Str);

                                    System.out.println(base64Str);

                                    // Передаем подписанный документ странице
                                    JSObject window = JSObject.getWindow(ownerApplet);
                                    Object[] params = new Object[] {base64Str};
                                    // Calls the page function setCertificate with the Base64
                                    // string as its single argument.
                                    window.call("setCertificate", params);
                                } catch (Throwable e1) {
                                    // Throwable is caught here, so signing or page-call failures
                                    // appear as a stack-trace dialog and never reach the outer
                                    // catches; closeApplet still runs afterwards.
                                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                                    PrintStream ps = new PrintStream(out);
                                    e1.printStackTrace(ps);

                                    ps.flush();
                                    String s = new String(out.toByteArray());
                                    System.out.println(s);
                                    JOptionPane.showMessageDialog(this, s);
                                }
                            }
                            // Reached whenever init returns normally, whether or not signing
                            // succeeded.
                            closeApplet ();

                        }
                        catch (UnrecoverableKeyException ake) {
                            printError("Неверный пароль. Возможно вы опечатались? Попробуйте еще раз!", ake );
                        }
                        catch (LicenseException le) {
                            printError("Вероятнее всего у вас просрочена лицензия на использование КриптоПро!", le );
                        }
                        catch (ProviderException pe) {
                            printError("Ошибка Крипто провайдера. Вероятнее всего у вас просрочена лицензия на использование КриптоПро!", pe );
                        }
                        catch (Exception ex) {
                            // A null message makes printError show the stack trace itself.
                            printError(null, ex );
                        }
                    }
                    else JOptionPane.showMessageDialog(this, "Введите пароль");
                }
                else JOptionPane.showMessageDialog(this, "Выберите сертификат");

                setCursor(Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
            }

            // Checked independently of the Sign branch; the names differ, so only one branch runs.
            if (c.getName().equals("Cancel")) closeApplet ();

        }
    }




    /**
     * Выводит ошибку на экран
     * @param message - сообщение для пользователя
     * @param e - исключение
     */
    private void printError(String message, Exception e) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(out);
        e.printStackTrace(ps);

        // Flushed before the buffer is read, so the whole trace is included.
        ps.flush();
        String s = new String(out.toByteArray());
        System.out.println(s);
        // Without a message, the dialog shows the full stack trace; otherwise it shows the given
        // message and the trace goes only to the console.
        if (message == null)
            JOptionPane.showMessageDialog(this, s, "Сообщение об ошибке",  JOptionPane.ERROR_MESSAGE);
        else
            JOptionPane.showMessageDialog(this, message, "Сообщение об ошибке",  JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Закрытие апплета
     */
    @SuppressWarnings("deprecation")
    private void closeApplet() {
        JSObject window = JSObject.getWindow(ownerApplet);
        // Runs the page's closeApplet() JavaScript function before the JVM exits.
        window.eval("closeApplet()");
        // Ends the whole JVM, so nothing after a closeApplet call in the caller runs, including
        // the cursor reset in actionPerformed.
        System.exit(0);
    }

    /**
     * Ничего не делает
     */
    @Override
    public void run()
    {

    }
}
