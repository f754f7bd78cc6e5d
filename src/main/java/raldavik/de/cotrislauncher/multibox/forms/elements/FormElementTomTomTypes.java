/*
 * Kinds of TomTom data; positions line up with FormElementTomTom.tomtomTypeNames.
 */
package raldavik.de.cotrislauncher.multibox.forms.elements;

public enum FormElementTomTomTypes
{
    ORDER_NUMBER, ORDER_ADDRESS, ORDER_TYPE, ORDER_DATE, ORDER_STATE, ORDER_TEXT,
    DRIVER_NUMBER, DRIVER_NAME
}
