/*
 * Plain mutable holder for a portal's URLs, account type and response checks.
 */
package com.gardario;

import java.net.URL;

public class InfaPortalDataObj {
    public URL xcPortalUrl, m3uUrl, m3uEpgUrl;
    public String accountType, validContentType, requestMethod;
    public boolean validContentLenghtCheck;
}
