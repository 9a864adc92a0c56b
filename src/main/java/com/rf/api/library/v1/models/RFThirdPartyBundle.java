/*
 * Plain holder for a linked third-party account's id, link type and email, exposed through get and
 * set pairs whose names differ from the fields they wrap. Unlike the other models here, it is not
 * Parcelable.
 */
package com.rf.api.library.v1.models;

/**
 * Java Object class that holds third party account information.
 */
public class RFThirdPartyBundle {

    String account_Id;
    String link_type;
    String account_email;

    public String getThirdPartyId() {
        return account_Id;
    }

    public void setThirdPartyId(String thirdPartyId) {
        this.account_Id = thirdPartyId;
    }

    public String getThirdPartyType() {
        return link_type;
    }

    public void setThirdPartyType(String thirdPartyType) {
        this.link_type = thirdPartyType;
    }

    public String getThirdPartyEmail() {
        return account_email;
    }

    public void setThirdPartyEmail(String thirdPartyEmail) {
        this.account_email = thirdPartyEmail;
    }
}
