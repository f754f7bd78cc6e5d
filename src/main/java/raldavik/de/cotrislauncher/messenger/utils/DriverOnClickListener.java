/*
 * Callback interface that receives the Driver that was selected.
 */
package raldavik.de.cotrislauncher.messenger.utils;

public interface DriverOnClickListener
{
	void onSelect(Driver driver);
}
