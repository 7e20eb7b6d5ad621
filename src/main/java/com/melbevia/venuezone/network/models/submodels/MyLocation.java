/*
 * Location sent in the sponsored-zone request, with latitude, longitude and accuracy as strings.
 */
package com.melbevia.venuezone.network.models.submodels;

public class MyLocation {
    public String latitude;
    public String longitude;
    public String accuracy;
}
