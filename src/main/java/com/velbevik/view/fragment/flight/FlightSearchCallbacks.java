package com.velbevik.view.fragment.flight;

/**
 * Implemented by the dialog that hosts an add or edit form: the form enables the host's validate
 * button, has it install the save task, and asks it to close once the item is saved or deleted.
 */
public interface FlightSearchCallbacks {
    void setValidateEnabled(boolean enabled);

    void validate();

    void close();
}
