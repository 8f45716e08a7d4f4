package org.lasque.tusdk.modules.components.edit;

/** Stand-in for TuSDK's editor modules. */
public enum TuEditActionType {
    TypeEdit, TypeCuter, TypeFilter, TypeSticker, TypeSkin, TypeAdjust, TypeSmudge
}
