/*
 * Holds one delivery note as a set of public fields: its ids and numbers, the form sections (logo,
 * company, customer, note data, extras, table definition and rows, signatures, order, footer,
 * lists, start events) and flags for photo rules and order type. The constructor fills every field
 * from its arguments except the photo list, which it creates new, and setTableRows lets the rows
 * be swapped after construction. Objects are stored by reference and not checked, so callers share
 * them with the note.
 */
package raldavik.de.cotrislauncher.deliverynote.utils;

import raldavik.de.cotrislauncher.deliverynote.forms.CompanyData;
import raldavik.de.cotrislauncher.deliverynote.forms.CustomerData;
import raldavik.de.cotrislauncher.deliverynote.forms.DeliveryNoteData;
import raldavik.de.cotrislauncher.deliverynote.forms.ExtraDataList;
import raldavik.de.cotrislauncher.deliverynote.forms.FooterData;
import raldavik.de.cotrislauncher.deliverynote.forms.ListDataList;
import raldavik.de.cotrislauncher.deliverynote.forms.LogoData;
import raldavik.de.cotrislauncher.deliverynote.forms.OrderData;
import raldavik.de.cotrislauncher.deliverynote.forms.PhotoDataList;
import raldavik.de.cotrislauncher.deliverynote.forms.SignatureDataList;
import raldavik.de.cotrislauncher.deliverynote.forms.StartEventList;
import raldavik.de.cotrislauncher.deliverynote.forms.TableDataList;
import raldavik.de.cotrislauncher.deliverynote.forms.TableRows;

public class DeliveryNote {

    public int id;
    public String orderNr;
    public int orderId;
    public String deliveryNoteNumber;
    public LogoData logo;
    public CompanyData companyData;
    public CustomerData customerData;
    public DeliveryNoteData deliveryNoteData;
    public ExtraDataList extraDataList;
    public TableDataList tableDataList;
    public TableRows tableRows;
    public SignatureDataList signatureDataList;
    public OrderData orderData;
    public FooterData footerData;
    public ListDataList listDataList;
    public PhotoDataList photoDataList;
    public StartEventList startEvents;
    public boolean photoMandatory;
    public boolean photoOrSign;
    public int orderType = 0;

    /**
     * Argument order differs from field order: orderNr comes before orderId and deliveryNoteNumber
     * follows them, so positional calls must match this signature, not the field list.
     */
    public DeliveryNote(int id, String orderNr, int orderId, String deliveryNoteNumber, LogoData logoData, CompanyData companyData, CustomerData customerData, DeliveryNoteData deliveryNoteData, ExtraDataList extraDataList, TableDataList tableDataList, TableRows tableRows, SignatureDataList signatureDataList, OrderData orderData, FooterData footerData, ListDataList listDataList, StartEventList startEvents, boolean photoMandatory, boolean photoOrSign, int orderType) {
        this.id = id;
        this.orderId = orderId;
        this.orderNr = orderNr;
        this.deliveryNoteNumber = deliveryNoteNumber;
        this.logo = logoData;
        this.companyData = companyData;
        this.customerData = customerData;
        this.deliveryNoteData = deliveryNoteData;
        this.extraDataList = extraDataList;
        this.tableDataList = tableDataList;
        this.tableRows = tableRows;
        this.signatureDataList = signatureDataList;
        this.orderData = orderData;
        this.footerData = footerData;
        this.listDataList = listDataList;
        // No photo list is accepted here; each note starts with its own new PhotoDataList, so any
        // photos must be put into this field after construction.
        this.photoDataList = new PhotoDataList();
        this.startEvents = startEvents;
        this.photoMandatory = photoMandatory;
        this.photoOrSign = photoOrSign;
        this.orderType = orderType;
    }

    /**
     * Replaces the whole rows object by reference; tableDataList and the other fields are left as
     * they were.
     */
    public void setTableRows(TableRows tableRows) {
        this.tableRows = tableRows;
    }
}
