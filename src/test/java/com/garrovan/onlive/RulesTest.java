package com.garrovan.onlive;

import static org.junit.Assert.*;

import android.os.Parcel;

import com.google.firebase.Timestamp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /** Free mail providers share one domain; any other domain is kept, case and all. */
    @Test
    public void domainOfAnAddress() {
        assertEquals("public_domain", PublicHelper.getDomain("a@gmail.com"));
        assertEquals("public_domain", PublicHelper.getDomain("b.c@icloud.com"));
        assertEquals("acme.org", PublicHelper.getDomain("a@acme.org"));
        assertEquals("GMAIL.com", PublicHelper.getDomain("a@GMAIL.com"));
        assertEquals("no-at-sign", PublicHelper.getDomain("no-at-sign"));
    }

    /** A message's time is shown as 12-hour clock time, its date day first; no time means now. */
    @Test
    public void messageTimeAndDate() {
        Date date = new GregorianCalendar(2024, 0, 5, 14, 7).getTime();
        ChatModel model = new ChatModel("u", "hi", new Timestamp(date));
        assertEquals("02:07 PM", model.getTime());
        assertEquals("05-01-2024", model.getDate());
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), new ChatModel("u", "hi", null).getDate());
    }

    /** Stories travel to the viewer in a parcel and come back whole. */
    @Test
    public void storyParcelRoundTrip() {
        Parcel parcel = Parcel.obtain();
        new StoryModel("id1", "acme.org", "Acme", "file:///a.png", 3L, true).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        StoryModel copy = StoryModel.CREATOR.createFromParcel(parcel);
        assertEquals("id1", copy.getId());
        assertEquals("acme.org", copy.getDomain());
        assertEquals("Acme", copy.getName());
        assertEquals("file:///a.png", copy.getPpurl());
        assertEquals(3, copy.getCount());
        assertTrue(copy.isVerified());
    }
}
