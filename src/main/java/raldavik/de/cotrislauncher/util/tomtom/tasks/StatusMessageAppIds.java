/*
 * Ties each status message kind to a fixed string returned by getValue. The nested send task
 * prefixes payloads with WORK_TIME's value.
 */
package raldavik.de.cotrislauncher.util.tomtom.tasks;

public enum StatusMessageAppIds {

    LICENSE_CONTROL("Führerscheinkontrolle"),
    WORK_TIME("2"),
    CONTAINER_UP("Aufgesattelt"),
    CONTAINER_DOWN("Abgesattelt"),
    BREAK_MONITORING("Pausenüberwachung");

    private final String name;

    private StatusMessageAppIds(String s) {
        name = s;
    }


    public String getValue() {
        return name;
    }

}
