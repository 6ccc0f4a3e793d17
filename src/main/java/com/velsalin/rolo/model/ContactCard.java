/*
 * Holds one contact's name, alias, email, phone, address, company, note, starred flag and fallback
 * name, and carries them across Android Parcels. writeToParcel writes the fields in a fixed order.
 * The Parcel constructor, reached through CREATOR, reads them back in that same order, so the two
 * lists must change together. getDisplayName chooses between the name and the fallback name.
 */
package com.velsalin.rolo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.velsalin.rolo.util.Utilities;

public class ContactCard implements Parcelable{
   private String name;
   private String alias;
   private String email;
   private String phone;
   private String address;
   private String company;
   private String note;
   private boolean starred = false;

   private String fallbackName;

   public ContactCard() {

   }

   /**
    * Reads fields in exactly the order writeToParcel writes them: name, alias, email, starred,
    * fallbackName, note, phone, address, company. Moving one read shifts every later value into
    * the wrong field.
    */
   public ContactCard(final Parcel in) {
      name = in.readString();
      alias = in.readString();
      email = in.readString();
      // The starred flag travels as a one-element boolean array, so the array read here must have
      // length 1 to match the one written.
      final boolean [] flags = new boolean[1];
      in.readBooleanArray(flags);
      starred = flags[0];
      fallbackName = in.readString();
      note = in.readString();
      phone = in.readString();
      address = in.readString();
      company = in.readString();
   }

   /**
    * @return the company
    */
   public String getCompany() {
      return company;
   }
   /**
    * @param company the company to set
    */
   public void setCompany(final String company) {
      this.company = company;
   }
   /**
    * @param starred the starred to set
    */
   public void setStarred(final boolean starred) {
      this.starred = starred;
   }

   /**
    * @return the address
    */
   public String getAddress() {
      return address;
   }
   /**
    * @param address the address to set
    */
   public void setAddress(final String address) {
      this.address = address;
   }
   /**
    * @return the phone
    */
   public String getPhone() {
      return phone;
   }
   /**
    * @param phone the phone to set
    */
   public void setPhone(final String phone) {
      this.phone = phone;
   }
   /**
    * @return the alias
    */
   public String getAlias() {
      return alias;
   }
   /**
    * @param alias the alias to set
    */
   public void setAlias(final String alias) {
      this.alias = alias;
   }
   /**
    * @return the name
    */
   public String getName() {
      return name;
   }
   /**
    * @param name the name to set
    */
   public void setName(final String name) {
      this.name = name;
   }
   /**
    * @return the email
    */
   public String getEmail() {
      return email;
   }
   /**
    * @param email the email to set
    */
   public void setEmail(final String email) {
      this.email = email;
   }

   public void setFallbackName(final String aName) {
      fallbackName = aName;
   }
   /* (non-Javadoc)
    * @see android.os.Parcelable#describeContents()
    */
   @Override
   public int describeContents() {
      return 0;
   }

   public boolean isStarred() {
      return starred;
   }

   /**
    * Returns fallbackName when Utilities.isEmpty2 reports name empty, otherwise name; the result
    * is null if both are unset.
    */
   public String getDisplayName() {
      if (Utilities.isEmpty2(name)) {
         return fallbackName;
      }
      return name;
   }


   public void setNote(final String aNote) {
      note = aNote;
   }

   public String getFallbackName() {
      return fallbackName;
   }

   /* (non-Javadoc)
    * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
    */
   @Override
   public void writeToParcel(final Parcel dest, final int flags) {
      dest.writeString(name);
      dest.writeString(alias);
      dest.writeString(email);
      // Wrapped in an array because it goes through writeBooleanArray; the Parcel constructor
      // unwraps element 0.
      dest.writeBooleanArray(new boolean [] {starred});
      dest.writeString(fallbackName);
      dest.writeString(note);
      dest.writeString(phone);
      dest.writeString(address);
      dest.writeString(company);

   }


   /**
    * Creator the platform uses to rebuild ContactCard objects from a Parcel; createFromParcel
    * delegates to the Parcel constructor.
    */
   public static final Parcelable.Creator<ContactCard> CREATOR
      = new Parcelable.Creator<ContactCard>() {

      @Override
      public ContactCard createFromParcel(final Parcel source) {
         return new ContactCard(source);
      }

      @Override
      public ContactCard[] newArray(final int size) {
         return new ContactCard[size];
      }
   };
}
