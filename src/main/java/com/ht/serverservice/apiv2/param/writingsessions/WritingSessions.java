/*
 * Holds the writing sessions a caller records, each a start and an end time, and serializes them
 * with Simple XML for SendWritingSessionsTask, which sends the text as the "WritingSessions"
 * value.
 */
package com.ht.serverservice.apiv2.param.writingsessions;

import com.ht.serverservice.apiv2.param.Apiv2Exception;

import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

@Root(name = "WritingSessions")
public class WritingSessions {

	@Root(name = "WritingSession")
	public static class WritingSession {

		@Attribute(name = "Start")
		private String		mStart;

		@Attribute(name = "End")
		private String		mEnd;

		public WritingSession(@Attribute(name = "Start") String start, @Attribute(name = "End") String end) {
			mStart 	= start;
			mEnd 	= end;
		}
	}

	@ElementList(name = "SessionLst", required = false)
	private ArrayList<WritingSession>	mSessionLst		= new ArrayList<WritingSession>();

	public void addWritingSession(LocalDateTime start, LocalDateTime end) {
		mSessionLst.add(new WritingSession(start.toString(), end.toString()));
	}

	public String toXml() throws Apiv2Exception {
		try {
			ByteArrayOutputStream out 	= new ByteArrayOutputStream();
			new Persister().write(this, out);
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			throw new Apiv2Exception(Apiv2Exception.BasicType.IO, e);
		}
	}
}
