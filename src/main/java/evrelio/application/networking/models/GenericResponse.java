/*
 * Data holder for an area's ID, name and latitude and longitude, all kept in private fields.
 */
package evrelio.application.networking.models;

public class GenericResponse {

    private long areaID;
    private String name;
    private float latitude;
    private float longitude;

}
