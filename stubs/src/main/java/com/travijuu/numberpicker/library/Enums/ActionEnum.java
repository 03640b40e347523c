// Stand-in for the unserved library numberpicker (com.travijuu.numberpicker.library): written from this app's calls.
package com.travijuu.numberpicker.library.Enums;

/**
 * Which button changed a NumberPicker's value.
 */
public enum ActionEnum {
    INCREMENT,
    DECREMENT
}
