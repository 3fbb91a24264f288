/*
 * Holds one channel entry's name, display number and URL string, set by the constructor and read
 * through getters. The constructor takes the number before the URL.
 */
package com.dalrotra.mtssistb;

public class DataModel {
    String name;
    String chUrl;
    String disp_number;


    public DataModel(String name, String disp_number , String chUrl) {
        this.name=name;
        this.disp_number=disp_number;
        this.chUrl = chUrl;
    }

    public String getName() {
        return name;
    }
    public String getDispNumber() {
        return disp_number;
    }

    public String getchanUrl() {
        return chUrl;
    }

}
