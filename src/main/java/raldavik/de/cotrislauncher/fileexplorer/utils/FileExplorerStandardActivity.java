/*
 * Base activity for file explorer screens that sets the file explorer title on creation and
 * exposes the registered configuration.
 */
package raldavik.de.cotrislauncher.fileexplorer.utils;

import android.os.Bundle;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StandardActivity;

public class FileExplorerStandardActivity extends StandardActivity {
    /**
     * Looked up by APP_NAME when the activity object is constructed. The cast throws if another
     * kind of config is registered under that name.
     */
    public FileExplorerConfiguration config = (FileExplorerConfiguration) Configuration.getInstance().getConfig(FileExplorerConfiguration.APP_NAME);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(getString(R.string.app_file_explorer_title));
    }
}
