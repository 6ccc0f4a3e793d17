/*
 * Holds an account's name, type and display name, all null until set. The name and display name
 * can be read back, while the type is only stored.
 */
package com.velsalin.rolo.model.email;

public class AccountInfo {

    private String accountName;

    private String accountType;

    private String displayName;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public String getAccountName() {

        return accountName;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setAccountName(String accountName) {

        this.accountName = accountName;
    }


}
