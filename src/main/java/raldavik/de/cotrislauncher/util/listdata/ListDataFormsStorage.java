/*
 * Holds the list data forms that ListDataConfiguration stores through StorableObject.
 */
package raldavik.de.cotrislauncher.util.listdata;

import raldavik.de.cotrislauncher.util.StorableObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Storage for list data forms
 */
public class ListDataFormsStorage extends StorableObject
{
  List<ListDataForm> forms = new ArrayList<>();
}
