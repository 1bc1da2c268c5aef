/*
 * Builds SignJPanel with a null argument and no screen, finds its JTable by walking the component
 * tree, and reads the containers from its ConteinerTableModel. The tests check that the JCP
 * provider is detected and missing, which containers are listed, and that signing auth.xml works
 * with a chosen container while a wrong password is rejected.
 */
package com.garnenor.sign;

import static com.garnenor.sign.SignatureAssert.assertSigned;
import static com.garnenor.sign.SignatureAssert.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/**
 * Панель апплета без экрана, с контейнерами stubs/HDImageStore.jks.
 */
class SignJPanelTest {

    /** Контейнеры из таблицы панели: имя контейнера - строка таблицы. */
    private static Map<String, StoreConteiner> listed() {
        // Each call builds a new panel. Rows are keyed by container name, so duplicate names would
        // keep only the last row.
        ConteinerTableModel model = (ConteinerTableModel) find(new SignJPanel(null)).getModel();
        Map<String, StoreConteiner> conteiners = new HashMap<String, StoreConteiner>();
        for (int row = 0; row < model.getRowCount(); row++) {
            conteiners.put(model.getStoreConteiner(row).getConteiner(), model.getStoreConteiner(row));
        }
        return conteiners;
    }

    /**
     * Depth-first search in component order that returns the first JTable found, or null if there
     * is none. listed would then fail on getModel.
     */
    private static JTable find(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JTable) return (JTable) component;
            if (component instanceof Container && find((Container) component) != null) return find((Container) component);
        }
        return null;
    }

    @Test
    void panelListsEveryContainerWithCertificate() {
        assertTrue(JCPProcessor.checkJCP());
        assertTrue(JCPProcessor.checkJCPwork());

        Map<String, StoreConteiner> conteiners = listed();
        // The stub store lists exactly two containers, rpgu and garnenor, both in HDImageStore.
        assertEquals(2, conteiners.size());
        assertEquals("HDImageStore", conteiners.get("rpgu").getStoreName());
        assertEquals("RPGU - 1001", conteiners.get("rpgu").getConteinerName());
        assertEquals("garnenor - 1002", conteiners.get("garnenor").getConteinerName());
    }

    @Test
    void withoutJcpProviderCheckFails() {
        Provider jcp = Security.getProvider("JCP");
        // JCP is removed and re-added in finally. Security.addProvider puts it last in provider
        // order, which may differ from where it was before.
        Security.removeProvider("JCP");
        try {
            assertFalse(JCPProcessor.checkJCP());
        } finally {
            Security.addProvider(jcp);
        }
    }

    @Test
    void authorisationSignsAuthXmlWithChosenContainer() throws Exception {
        StoreConteiner chosen = listed().get("garnenor");
        // Loads the chosen container into the KeyStoreBean singleton with password "123456".
        // assertSigned compares against that certificate, so signing and checking use the same
        // container.
        KeyStoreBean.init(chosen.getStoreName(), chosen.getConteiner(), "123456".toCharArray());
        String signed = new XMLSignDoc().signDoc(SignJPanel.class.getResourceAsStream("/auth.xml"));
        assertEquals("auth", parse(signed).getDocumentElement().getTagName());
        assertSigned(parse(signed));

        // The same container opened with a wrong password must throw UnrecoverableKeyException.
        assertThrows(UnrecoverableKeyException.class,
                () -> KeyStoreBean.init(chosen.getStoreName(), chosen.getConteiner(), "654321".toCharArray()));
    }
}
