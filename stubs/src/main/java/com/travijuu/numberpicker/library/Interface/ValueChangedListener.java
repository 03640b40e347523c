// Stand-in for the unserved library numberpicker (com.travijuu.numberpicker.library): written from this app's calls.
package com.travijuu.numberpicker.library.Interface;

import com.travijuu.numberpicker.library.Enums.ActionEnum;

/**
 * Told the new value each time a NumberPicker button changes it.
 */
public interface ValueChangedListener {
    void valueChanged(int value, ActionEnum action);
}
