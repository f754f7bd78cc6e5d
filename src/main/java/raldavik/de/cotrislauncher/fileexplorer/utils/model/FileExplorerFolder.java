/*
 * Node of a file explorer folder tree: holds its absolute path, parent path and name, with child
 * folders and files in mutable lists that start empty.
 */
package raldavik.de.cotrislauncher.fileexplorer.utils.model;

import java.util.ArrayList;
import java.util.List;

public class FileExplorerFolder {

    // global vars
    public String absolutePath, parentFolder, name;
    public List<FileExplorerFolder> subFolders = new ArrayList<FileExplorerFolder>();
    public List<FileExplorerFile> files = new ArrayList<FileExplorerFile>();

    /**
     * Constructor
     * @param absolutePath
     * @param parentFolder
     * @param name
     */
    public FileExplorerFolder(String absolutePath, String parentFolder, String name){
        this.absolutePath = absolutePath;
        this.parentFolder = parentFolder;
        this.name = name;
    }
}
