/*
 * Collects string values in one object: readable labels, identifier-style keys and the ad
 * identifiers that SplashScreenActivity uses to configure Mobile Ads.
 */
package com.seldetor.contactcleaner.utils

object Constants {

    val NAME_CONSTRAINT = "NAME CONSTRAINT"
    val NAME_TOOLBAR_MISSING_NAME = "No Names"
    val NAME_TOOLBAR_MISSING_PHONE = "No Phones"
    val NAME_TOOLBAR_MISSING_EMAIL = "No Email"
    val NAME_TOOLBAR_DUPLICATE_NAME = "Duplicate Contacts"
    val NAME_TOOLBAR_DUPLICATE_PHONE = "Duplicate Phone"
    val NAME_TOOLBAR_DUPLICATE_EMAIL = "Duplicate Email"
    /**
     * Each NAME_CONSTRAINT_* key shares its suffix with a NAME_TOOLBAR_* label; for example,
     * MISSING_PHONE pairs "constraintPhoneMissing" with "No Phones".
     */
    val NAME_CONSTRAINT_MISSING_NAME = "constraintNameMissing"
    val NAME_CONSTRAINT_MISSING_PHONE = "constraintPhoneMissing"
    val NAME_CONSTRAINT_MISSING_EMAIL = "constraintEmailMissing"
    val NAME_CONSTRAINT_DUPLICATE_NAME = "constraintNameDuplicate"
    val NAME_CONSTRAINT_DUPLICATE_PHONE = "constraintPhoneDuplicate"
    val NAME_CONSTRAINT_DUPLICATE_EMAIL = "constraintEmailDuplicate"
    val NAME_TOOLBAR_CONTACT = "Contacts"
    val NAME_TOOLBAR_DUPLICATE_CONTACT = "Duplicate Contact"


    /**
     * The splash screen assigns this to the interstitial's adUnitId before loadAd.
     */
    val adUnitId = "YOUR_AD_UNIT_ID"      // ads unit id

    /**
     * The splash screen wraps this in a single-element list for setTestDeviceIds.
     */
    val adTestDevice = "YOUR_TEST_DEVICE_ID"

}
