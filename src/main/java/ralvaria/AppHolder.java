/*
 * Empty holder whose constructor accepts an Alerts parent and discards it.
 */
package ralvaria;

public final class AppHolder {
    public AppHolder(Alerts parent) {
    }

}
