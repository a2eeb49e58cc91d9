/*
 * Declares getter and setter pairs for seven fields of a logged data item: the int area, long
 * date, String event, language and options, and the float x and y.
 */
package io.realm;

public interface LogDataItemRealmProxyInterface {

    int realmGet$area();

    long realmGet$date();

    String realmGet$event();

    String realmGet$language();

    String realmGet$options();

    float realmGet$x();

    float realmGet$y();

    void realmSet$area(int area);

    void realmSet$date(long date);

    void realmSet$event(String event);

    void realmSet$language(String language);

    void realmSet$options(String options);

    void realmSet$x(float x);

    void realmSet$y(float y);
}
