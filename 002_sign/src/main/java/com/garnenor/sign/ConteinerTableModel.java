/*
 * Adapts a list of StoreConteiner objects to a Swing table with three fixed columns. Each row
 * index is the list index, and cells are read from that element on demand.
 */
package com.garnenor.sign;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Модель таблицы контейнеров: хранилище, контейнер и сертификат.
 */
public class ConteinerTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 1L;

    private static final String[] COLUMNS = {"Хранилище", "Контейнер", "Сертификат"};

    /**
     * Held by reference, so row count and cell values follow the list's current contents on every
     * call.
     */
    private List<StoreConteiner> conteiners;

    public ConteinerTableModel(List<StoreConteiner> conteiners) {
        this.conteiners = conteiners;
    }

    /**
     * Отдает контейнер строки таблицы
     * @param row - номер строки
     * @return - контейнер
     */
    public StoreConteiner getStoreConteiner(int row) {
        // The row must be between 0 and size minus 1, or List.get throws
        // IndexOutOfBoundsException.
        return conteiners.get(row);
    }

    @Override
    public int getRowCount() {
        return conteiners.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        // A column outside 0..2 throws ArrayIndexOutOfBoundsException.
        return COLUMNS[column];
    }

    @Override
    public Object getValueAt(int row, int column) {
        StoreConteiner storeConteiner = conteiners.get(row);
        switch (column) {
            case 0: return storeConteiner.getStoreName();
            case 1: return storeConteiner.getConteiner();
            // Default covers column 2 and any other index, so column 7 also yields the container
            // name.
            default: return storeConteiner.getConteinerName();
        }
    }
}
