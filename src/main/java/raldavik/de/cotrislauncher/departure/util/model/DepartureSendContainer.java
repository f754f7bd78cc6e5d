/*
 * Wraps a list of DepartureForms as a single MoshiObject.
 */
package raldavik.de.cotrislauncher.departure.util.model;

import raldavik.de.cotrislauncher.util.MoshiObject;

import java.util.List;

public class DepartureSendContainer extends MoshiObject {

    public List<DepartureForm> forms;

}
