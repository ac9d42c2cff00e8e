/*
 * Collects the entries a task writes while it runs, one per attempt: the source class, the step
 * tag, a ReportStatus and a message. toXml serializes the whole list with Simple XML, which is
 * what SendReportTask sends to the server as the "Report" value.
 */
package com.ht.serverservice.report;

import com.ht.serverservice.apiv2.param.Apiv2Exception;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;
import org.simpleframework.xml.core.Persister;

@Root(name = "Report")
public class Report implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * One line of the report; the message is the element's text.
     */
    @Root(name = "Entry")
    public static class Entry implements Serializable
    {
        private static final long serialVersionUID = 1L;

        @Attribute(name = "Source")
        private String mSource;

        @Attribute(name = "Tag")
        private String mTag;

        @Attribute(name = "Status")
        private ReportStatus mStatus;

        @Text(required = false)
        private String mMsg;

        public Entry()
        {
        }

        public Entry(String iSource, String iTag, ReportStatus iStatus, String iMsg)
        {
            mSource = iSource;
            mTag = iTag;
            mStatus = iStatus;
            mMsg = iMsg;
        }
    }

    @ElementList(name = "Entries", required = false)
    private ArrayList<Entry> mEntryLst = new ArrayList<>();

    public synchronized void addEntry(String iSource, String iTag, ReportStatus iStatus, String iMsg)
    {
        mEntryLst.add(new Entry(iSource, iTag, iStatus, iMsg));
    }

    public synchronized String toXml() throws Apiv2Exception
    {
        try
        {
            ByteArrayOutputStream vOut = new ByteArrayOutputStream();
            new Persister().write(this, vOut);
            return new String(vOut.toByteArray(), "UTF-8");
        }
        catch (Exception vException)
        {
            throw new Apiv2Exception(Apiv2Exception.BasicType.IO, vException);
        }
    }
}
