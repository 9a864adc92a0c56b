/*
 * Carries a user's status, profile counters, payment details and postal address, and can be sent
 * across Parcels. The Parcel constructor and writeToParcel walk the same fields in the same order.
 * Any field added, removed or moved must change in both, or every later value is read from the
 * wrong slot. The log_ methods turn groups of fields into multi-line text, each with its own fixed
 * format.
 */
package com.rf.api.library.v1.models;

import android.os.Parcel;
import android.os.Parcelable;

public class RFUser implements Parcelable {

    //Status
    public String stat;

    //Profile
    public String username;
    public String firstname;
    public String lastname;
    public String email;
    public String country;
    /**
     * Kept as a boolean here but written to the Parcel as an int; getActivation renders it as Yes
     * or No.
     */
    public boolean activation;
    public String genuine;
    /**
     * The counters are written and read as ints in the fixed order followers, followings,
     * published, stars.
     */
    public int followers_total;
    public int followings_total;
    public int published_total;
    public int user_total_stars;

    //Payment
    public String payment_method;
    public String payment_email;
    public String payment_limit;

    //Address
    public String street1;
    public String street2;
    public String city;
    public String state;
    public String postcode;

    public RFUser() {

    }

    private RFUser(Parcel in) {
        //Status
        this.stat = in.readString();

        //Profile
        this.username = in.readString();
        this.firstname = in.readString();
        this.lastname = in.readString();
        this.email = in.readString();
        this.country = in.readString();
        // Any nonzero int reads as true, matching the 1 or 0 that writeToParcel stores.
        this.activation = in.readInt() != 0;
        this.genuine = in.readString();
        this.followers_total = in.readInt();
        this.followings_total = in.readInt();
        this.published_total = in.readInt();
        this.user_total_stars = in.readInt();

        // The payment and address strings follow the profile block in the same order that
        // writeToParcel uses.
        this.payment_method = in.readString();
        this.payment_email = in.readString();
        this.payment_limit = in.readString();

        this.street1 = in.readString();
        this.street2 = in.readString();
        this.city = in.readString();
        this.state = in.readString();
        this.postcode = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        //Status
        parcel.writeString(this.stat);

        //Profile
        parcel.writeString(this.username);
        parcel.writeString(this.firstname);
        parcel.writeString(this.lastname);
        parcel.writeString(this.email);
        parcel.writeString(this.country);
        parcel.writeInt(this.activation ? 1 : 0);
        parcel.writeString(this.genuine);
        parcel.writeInt(this.followers_total);
        parcel.writeInt(this.followings_total);
        parcel.writeInt(this.published_total);
        parcel.writeInt(this.user_total_stars);

        parcel.writeString(this.payment_method);
        parcel.writeString(this.payment_email);
        parcel.writeString(this.payment_limit);

        parcel.writeString(this.street1);
        parcel.writeString(this.street2);
        parcel.writeString(this.city);
        parcel.writeString(this.state);
        parcel.writeString(this.postcode);
    }

    public static final Parcelable.Creator<RFUser> CREATOR = new Parcelable.Creator<RFUser>() {
        @Override
        public RFUser createFromParcel(Parcel parcel) {
            return new RFUser(parcel);
        }

        @Override
        public RFUser[] newArray(int i) {
            return new RFUser[i];
        }
    };

    /**
     * Gives Yes for true and No for false; log_UserProfile uses it in place of the raw boolean.
     */
    public String getActivation(){
        return this.activation ? "Yes" : "No";
    }

    /**
     * Fills eleven placeholders, seven %s then four %d, with the profile fields in the same order.
     * The four counters must stay ints to match the %d conversions, and a null string field prints
     * as null.
     */
    public String log_UserProfile(){
        String profileFormat = "---Profile--- \n" +
                        "UName: %s \n" +
                        "FName: %s \n" +
                        "LName: %s \n" +
                        "Email: %s \n" +
                        "Country: %s \n" +
                        "Activation: %s \n" +
                        "Genuine: %s \n" +
                        "Fwers Total: %d \n" +
                        "Fwing Total: %d \n" +
                        "Pblish Total: %d \n" +
                        "Usr Total Star: %d";
        String profileMsg = String.format(profileFormat,
                this.username,
                this.firstname,
                this.lastname,
                this.email,
                this.country,
                getActivation(),
                this.genuine,
                this.followers_total,
                this.followings_total,
                this.published_total,
                this.user_total_stars);

        return profileMsg;
    }

    /**
     * Three %s placeholders take method, email and limit in order; payment_limit is a String, so
     * it prints exactly as stored.
     */
    public String log_UserPayment(){
        String paymentMsg;

        String paymentFormat = "---Payment--- \n" +
                "Pay Method: %s \n" +
                "Pay Email: %s \n" +
                "Pay Limit: %s";
        paymentMsg = String.format(paymentFormat,
                this.payment_method,
                this.payment_email,
                this.payment_limit);

        return paymentMsg;
    }

    /**
     * Five %s placeholders take street1, street2, city, state and postcode in order, so each label
     * lines up with its field.
     */
    public String log_UserAddress(){
        String addressMsg;

        String addressFormat = "---Address--- \n" +
                "Street1: %s \n" +
                "Street2: %s \n" +
                "City: %s \n" +
                "State: %s \n" +
                "Postcode: %s";
        addressMsg = String.format(addressFormat,
                this.street1,
                this.street2,
                this.city,
                this.state,
                this.postcode);

        return addressMsg;
    }
}
