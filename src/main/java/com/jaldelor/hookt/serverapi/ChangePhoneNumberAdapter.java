/*
 * PUTs a user's new phone number to /users/<userId>/phonenumber, sending it as a bare JSON string
 * rather than an object. The response body is ignored.
 */
package com.jaldelor.hookt.serverapi;

public class ChangePhoneNumberAdapter extends BasePutAdapter {

    private String mUserId = null;
    private String mPhoneNumber = null;

    public ChangePhoneNumberAdapter(String userId, String phonenumber) {
        mUserId = userId;
        mPhoneNumber = phonenumber;
    }

    /*
    (non-Javadoc)
    * @see com.jaldelor.hookt.serverapi.BaseServerAPIAdapter#getPayload()
    */
    @Override
    public String getPayload() {
        // Wraps the number in double quotes so the body is a JSON string literal; "+15551234" is
        // sent as "\"+15551234\"". Quotes inside the number are not escaped, and the 2 is only the
        // builder's starting capacity.
        return new StringBuilder(2).append('"').append(mPhoneNumber).append('"').toString();
    }

    /*
    (non-Javadoc)
    * @see com.jaldelor.hookt.serverapi.BaseServerAPIAdapter#getPath()
    */
    @Override
    public String getPath() {
        // User "u1" gives "/users/u1/phonenumber".
        return new StringBuilder().append(INTERFACE_USERS).append("/").append(mUserId).append(FILTER_PHONENUMBER).toString();
    }

    /*
    (non-Javadoc)
    * @see com.jaldelor.hookt.serverapi.BaseServerAPIAdapter#handleSuccess(java.lang.String)
    */
    @Override
    public void handleSuccess(String stringData) {
    }
}
