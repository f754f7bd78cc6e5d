/*
 * Empty abstract base that adds no members to the SDK's ProConnectTask; most tasks here extend it.
 */
package raldavik.de.cotrislauncher.util.tomtom.tasks;

import com.obsatro.telematics.proconnectsdk.api.ProConnectTask;

public abstract class OwnProConnectTask<RESULT> extends ProConnectTask<RESULT> {
}
