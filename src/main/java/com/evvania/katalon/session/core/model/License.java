package com.evvania.katalon.session.core.model;

/**
 * Licence of an activated session. An offline licence comes from a licence file, whose expiration
 * date is stored in seconds.
 */
public class License {

    private LicenseType licenseType;

    private String licenseFeature;

    private String tier;

    private boolean offline;

    private Long expirationDate;

    public License(LicenseType licenseType, String licenseFeature, String tier, boolean offline, Long expirationDate) {
        this.licenseType = licenseType;
        this.licenseFeature = licenseFeature;
        this.tier = tier;
        this.offline = offline;
        this.expirationDate = expirationDate;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public String getLicenseFeature() {
        return licenseFeature;
    }

    public String getTier() {
        return tier;
    }

    public boolean isOffline() {
        return offline;
    }

    public Long getExpirationDate() {
        return expirationDate;
    }
}
