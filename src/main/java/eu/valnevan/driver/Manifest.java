/*
 * Exposes one permission name as a nested string constant for other code to reference.
 */
package eu.valnevan.driver;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "eu.valnevan.driver.permission.MAPS_RECEIVE";
    }
}
