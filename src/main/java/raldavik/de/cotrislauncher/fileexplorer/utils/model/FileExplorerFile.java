/*
 * Describes one file for the file explorer by its name, containing folder and a numeric type code.
 * getType derives that code from a filename by searching the lowercased name for known extensions,
 * giving 1 for office and text files, 2 for PDF, 3 for GIF, 4 for JPEG and PNG, 5 for video, 6 for
 * audio and 7 for archives, RTF and anything unknown.
 */
package raldavik.de.cotrislauncher.fileexplorer.utils.model;

public class FileExplorerFile {

    // public vars
    public String fileName;
    public String folder;
    /**
     * Thumbnail type code; getType yields values from 1 to 7.
     */
    public int type;

    /**
     * Constructor
     * @param fileName
     * @param folder
     * @param type
     */
    public FileExplorerFile(String fileName, String folder, int type) {
        this.fileName = fileName;
        this.folder = folder;
        this.type = type;
    }

    /**
     * function to get extention to thumbnail display
     *
     * @param filename
     * @return type code of the file, 7 for unknown files
     */
    public static int getType(String filename) {

        // Any exception, such as the NullPointerException from a null filename, is swallowed and
        // ends in the return of 7 below.
        try {
            // Checks run in this order and match anywhere in the name, not just the ending, so
            // "report.pdf.zip" contains ".pdf" and returns 2 before the zip check is reached.
            if (filename.toLowerCase().contains(".doc")
                    || filename.toLowerCase().contains(".docx"))
                return 1;
            else if (filename.toLowerCase().contains(".pdf"))
                return 2;
            else if (filename.toLowerCase().contains(".xls")
                    || filename.toLowerCase().contains(".xlsx")
                    || filename.toLowerCase().contains(".ppt")
                    || filename.toLowerCase().contains(".pptx"))
                return 1;
            else if (filename.toLowerCase().contains(".zip")
                    || filename.toLowerCase().contains(".rar"))
                return 7;
            else if (filename.toLowerCase().contains(".rtf"))
                return 7;
            else if (filename.toLowerCase().contains(".wav")
                    || filename.toLowerCase().contains(".mp3"))
                return 6;
            else if (filename.toLowerCase().contains(".gif"))
                return 3;
            else if (filename.toLowerCase().contains(".jpg")
                    || filename.toLowerCase().contains(".jpeg")
                    || filename.toLowerCase().contains(".png"))
                return 4;
            else if (filename.toLowerCase().contains(".txt"))
                return 1;
            else if (filename.toLowerCase().contains(".3gp")
                    || filename.toLowerCase().contains(".mpg")
                    || filename.toLowerCase().contains(".mpeg")
                    || filename.toLowerCase().contains(".mpe")
                    || filename.toLowerCase().contains(".mp4")
                    || filename.toLowerCase().contains(".avi")
                    || filename.toLowerCase().contains(".mov"))
                return 5;
            else
                return 7;
        }catch (Exception ex){}
        // Reached only after an exception, since every branch above returns.
        return 7;
    }
}
