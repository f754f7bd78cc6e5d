package raldavik.de.cotrislauncher.util.listdata;

/**
 * Representation for one list data form
 */
public class ListDataForm
{
  /**
   * Only field; stored as part of ListDataFormsStorage under forms_storage.
   */
  public String name;

  public ListDataForm(String name)
  {
    this.name = name;
  }
}
