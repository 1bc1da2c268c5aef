/*
 * Holds three strings (store name, container and container name), set together by the constructor
 * and each replaceable through its own setter. Values are stored as given, with no checks.
 */
package com.garnenor.sign;

public class StoreConteiner {
    private String storeName;
    private String conteinerName;
    private String conteiner;

    /**
     * The arguments come in the order store, container, container name, which is not the order the
     * fields are declared in.
     */
    public StoreConteiner(String storeName, String conteiner, String conteinerName){
        this.storeName = storeName;
        this.conteiner = conteiner;
        this.conteinerName = conteinerName;
    }

    public String getConteiner() {
        return conteiner;
    }

    public void setConteiner(String conteiner) {
        this.conteiner = conteiner;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getConteinerName() {
        return conteinerName;
    }

    public void setConteinerName(String conteinerName) {
        this.conteinerName = conteinerName;
    }
}
