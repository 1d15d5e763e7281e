/*
 * Holds one traveler's profile. Names, email, nationality, list position and a primary flag are
 * public fields, and the other personal details sit behind getter and setter pairs that take a
 * Context. The class also decides from a role string whether a person counts as a traveler.
 */
package com.velbevik.poi;

import android.content.Context;

public final class TravelerInfo {

    public int position;
    public String firstName, lastName, email, nationality;
    public boolean primary;
    @SuppressWarnings("FieldCanBeLocal")
    private String phoneNumber, dateOfBirth, diet, allergies,
        seatPreference, roomType, emergencyContact, passportNumber ;

    /**
     * Returns true unless the role matches one of the four traveler roles, ignoring case. A null
     * role returns true, because equalsIgnoreCase(null) is false.
     */
    public static boolean isNotTravelerRole(String role) {
        return !"traveler".equalsIgnoreCase(role) && !"tour_leader".equalsIgnoreCase(role) &&
                !"principal".equalsIgnoreCase(role) && !"lead_traveler".equalsIgnoreCase(role);
    }

    /**
     * Each accessor pair stores and returns the value exactly as given, null included. The Context
     * argument does not change the result.
     */
    public void setPassportNumber(String passportNumber, Context context) {
        this.passportNumber =  passportNumber == null? null: passportNumber ;
    }

    public String getPassportNumber(Context context) {
        return passportNumber == null? null: passportNumber ;
    }

    public String getRoomType(Context context) {
        return null != roomType ? roomType : null;
    }

    public void setRoomType(String roomType, Context context) {
        this.roomType = null == roomType ? null : roomType;
    }

    public String getSeatPreference(Context context) {
        return null != seatPreference ? seatPreference : null;
    }

    public void setSeatPreference(String seatPreference, Context context) {
        this.seatPreference = null != seatPreference ? seatPreference : null;
    }

    public String getEmergencyContact(Context context) {
        return emergencyContact == null? null: emergencyContact ;
    }

    public void setEmergencyContact(String emergencyContact, Context context) {
        this.emergencyContact =  emergencyContact == null? null: emergencyContact ;
    }

    /**
     * Nationality has no setter here; it is written through the public field.
     */
    public String getNationality(Context context) {
        return null != nationality ? nationality : null;
    }


    public void setDateOfBirth(String dateOfBirth, Context context) {
        this.dateOfBirth = null == dateOfBirth ? null : dateOfBirth ;
    }

    public void setAllergies(String allergies, Context context) {
        this.allergies =  allergies == null? null: allergies;
    }
    public void setDiet(String diet, Context context) {
        this.diet =  diet == null? null: diet;
    }
    public String getDiet(Context context) {
        return diet == null? null: diet;
    }

    public String getAllergies(Context context) {
        return allergies == null? null: allergies;
    }

    public String getDateOfBirth(Context context) {
        return dateOfBirth == null? null: dateOfBirth;
    }

    public String getPhoneNumber(Context context) {
        return phoneNumber == null? null: phoneNumber ;
    }

    public void setPhoneNumber(String phoneNumber, Context context) {
        this.phoneNumber =  phoneNumber == null? null: phoneNumber ;
    }
}
