/*
 * Plain holder for two string fields, each with a getter and setter and no other logic.
 */
package com.acme.timebox.gender;

public class GenderResponse {

    private String nanren;
    private String nvren;

    public String getNanren() {
        return nanren;
    }

    public void setNanren(String nanren) {
        this.nanren = nanren;
    }

    public String getNvren() {
        return nvren;
    }

    public void setNvren(String nvren) {
        this.nvren = nvren;
    }
}
