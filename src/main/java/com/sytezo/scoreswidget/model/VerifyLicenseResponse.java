/*
 * Result of a license verification that carries an install id and an error message. The install id
 * is set through setScoresWidgetInstallID but read through getInstallID.
 */
package com.sytezo.scoreswidget.model;

@SuppressWarnings("unused")
public class VerifyLicenseResponse {

    private String error;
    private Integer installID;

    public void setScoresWidgetInstallID(Integer scoresWidgetInstallID) {
        this.installID = scoresWidgetInstallID;
    }

    public Integer getInstallID() {
        return installID;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

}
