// Stand-in for the Solvoria platform SDK's user record (com.solvoria.android.sdk.graph.dto.User):
// the fields of the signed-in user as the "me" request answers them.
package com.solvoria.android.sdk.graph.dto;

public class User {

    public String id;
    public String name;
    public String birthday;
    public String gender;
    public String locale;
}
