/*
 * Holds two boxed Boolean flags: whether an update is available and whether it is backward
 * compatible. The no-arg constructor leaves both null, so callers must check them before unboxing.
 */
package tech.quadatec.travelmatechina.Models;

public class ApplicationUpdate {
    private Boolean update_available;
    private Boolean backward_compatible;

    public ApplicationUpdate(){}

    public ApplicationUpdate(Boolean update_available, Boolean backward_compatible){
        this.update_available = update_available;
        this.backward_compatible = backward_compatible;
    }

    public Boolean getUpdateAvailable() {
        return update_available;
    }

    public Boolean getBackwardCompatible() {
        return backward_compatible;
    }
}
