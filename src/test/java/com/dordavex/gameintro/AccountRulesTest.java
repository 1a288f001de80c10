/*
 * Checks the storage rules beneath the app's jobs. AccountDao must keep one saved account per uid,
 * list accounts newest first and return passwords exactly as they were given. GetGiftDao must mark
 * which gifts in a list were already drawn. Each test builds plain model objects with the two
 * private factories and reads the results back through the DAOs' own queries.
 */
package com.dordavex.gameintro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dordavex.gameintro.db.AccountDao;
import com.dordavex.gameintro.db.GetGiftDao;
import com.dordavex.gameintro.model.Account;
import com.dordavex.gameintro.model.Gift;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 8, rules under the jobs: the saved accounts (AccountDao) and the drawn gifts (GetGiftDao). */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest extends JobSteps {

    @Test
    public void loginSavesOneRowPerUidNewestFirstAndPasswordsComeBackAsTyped() {
        AccountDao.loginSuccess(account("90001", "alpha", "pass 密码1", 1000L));
        AccountDao.loginSuccess(account("90002", "beta", "b2", 3000L));
        // The uid is the same but the timestamp is later and the name and password are new, so the
        // assertions expect this row to replace the first one rather than add another.
        AccountDao.loginSuccess(account("90001", "13900000001", "新pass", 5000L)); // the same user logs in again

        List<Account> mine = new ArrayList<>();
        // Only uids starting with 9000 are kept, so rows saved elsewhere in the shared store
        // cannot change the count or the order checked below.
        for (Account a : AccountDao.getAccountList()) if (a.uid.startsWith("9000")) mine.add(a);
        assertEquals(2, mine.size());
        // 90001 comes first because its newest timestamp, 5000, beats 3000 for 90002.
        assertEquals("90001", mine.get(0).uid);
        assertEquals("13900000001", mine.get(0).username);
        assertEquals("新pass", mine.get(0).password);
        assertEquals(5000L, mine.get(0).timestamp);
        assertEquals("b2", mine.get(1).password);
        assertEquals("新pass", AccountDao.getPassword("90001"));
    }

    @Test
    public void drawnGiftsAreMarkedInAListAndOthersAreNot() {
        Gift drawn = gift(9101);
        drawn.code = "DRAWN-1";
        GetGiftDao.insertGift(drawn);
        // The undrawn 9102 comes before the drawn 9101, so the flags checked below read false,
        // then true, by position.
        ArrayList<Gift> page = new ArrayList<>(Arrays.asList(gift(9102), gift(9101)));
        // The assertions read the same list objects, so updateGiftList is expected to set isGet on
        // them in place.
        GetGiftDao.updateGiftList(page);
        assertFalse(page.get(0).isGet);
        assertTrue(page.get(1).isGet);
        assertEquals("DRAWN-1", GetGiftDao.queryGiftById(9101).code);
    }

    private static Account account(String uid, String name, String password, long timestamp) {
        Account a = new Account();
        a.uid = uid;
        a.username = name;
        a.password = password;
        a.timestamp = timestamp;
        return a;
    }

    private static Gift gift(int id) {
        Gift g = new Gift();
        g.id = id;
        g.title = "gift " + id;
        return g;
    }
}
