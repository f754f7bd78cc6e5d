/*
 * Display entry for the file explorer, holding its path, full file name, display name and type
 * code.
 */
package raldavik.de.cotrislauncher.fileexplorer.utils.model;

public class FileExplorerViewObject {

    // Var
    public String absolutePath, absoluteFileName, name;
    public int type;
    /**
     * Transient, so Java and Moshi serialization skip this flag; each new object starts as not
     * deleted.
     */
    public transient boolean deleted = false;

    /**
     * Constructor
     *
     * @param absolutePath
     * @param absoluteFileName
     * @param name
     * @param type
     */
    public FileExplorerViewObject(String absolutePath, String absoluteFileName, String name, int type) {
        this.absolutePath = absolutePath;
        this.absoluteFileName = absoluteFileName;
        this.name = name;
        this.type = type;
    }
}
