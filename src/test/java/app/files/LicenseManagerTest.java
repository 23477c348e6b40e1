package app.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.pelrivo.app.LicenseInfo;

import app.action.Mapper;
import app.toolkit.DateConverter;

/*
 * The expiry status the licence check computes from a licence's end date. The licence itself comes
 * from an encrypted file or the licence server (hidden strings), so the licence is put in place the
 * way loadSavedLicense leaves it, and updateExpiryStatus is called as loadSavedLicense calls it.
 * Only the flags, days left and listener calls are checked: the status texts are hidden labels.
 */
class LicenseManagerTest {

	private static final LocalDate TODAY = LocalDate.of(2026, 3, 10);

	private static LicenseManager managerWith(boolean demo, AtomicInteger told) throws Exception {
		LicenseInfo info = new LicenseInfo();
		info.setDemo(demo);
		LicenseManager manager = new LicenseManager();
		Field field = LicenseManager.class.getDeclaredField("licenseInfo");
		field.setAccessible(true);
		field.set(manager, info);
		manager.addStatusListener(new Mapper<String, Void>() {
			@Override
			public Void apply(String status) {
				told.incrementAndGet();
				return null;
			}
		});
		return manager;
	}

	private static long endIn(int days) {
		return DateConverter.toDate(TODAY.plusDays(days)).getTime();
	}

	@Test
	void demoLicenceDaysLeftExpiringAndExpired() throws Exception {
		AtomicInteger told = new AtomicInteger();
		LicenseManager manager = managerWith(true, told);

		manager.updateExpiryStatus(TODAY, endIn(20));
		assertEquals(20, manager.getDaysLeft());
		assertFalse(manager.isExpiring(), "a demo licence warns only in its last 15 days");
		assertFalse(manager.isExpired());
		assertEquals(1, told.get());

		manager.updateExpiryStatus(TODAY, endIn(14));
		assertEquals(14, manager.getDaysLeft());
		assertTrue(manager.isExpiring());
		assertFalse(manager.isExpired());
		assertEquals(2, told.get());

		manager.updateExpiryStatus(TODAY, endIn(0));
		assertEquals(0, manager.getDaysLeft());
		assertTrue(manager.isExpired(), "the end day itself counts as expired");
		assertFalse(manager.isExpiring());
		assertEquals(3, told.get());
	}

	@Test
	void paidLicenceDaysLeftExpiringAndExpired() throws Exception {
		AtomicInteger told = new AtomicInteger();
		LicenseManager manager = managerWith(false, told);

		manager.updateExpiryStatus(TODAY, endIn(45));
		assertEquals(45, manager.getDaysLeft());
		assertFalse(manager.isExpiring());
		assertFalse(manager.isExpired());

		manager.updateExpiryStatus(TODAY, endIn(44));
		assertEquals(44, manager.getDaysLeft());
		assertTrue(manager.isExpiring(), "a paid licence warns in its last 45 days");

		manager.updateExpiryStatus(TODAY, endIn(-30));
		assertEquals(0, manager.getDaysLeft(), "days left never goes below zero");
		assertTrue(manager.isExpired());
		assertFalse(manager.isExpiring());
		assertEquals(3, told.get());
	}

	@Test
	void listenersAreToldOncePerChangeAndNotAfterRemoval() throws Exception {
		AtomicInteger told = new AtomicInteger();
		LicenseManager manager = managerWith(false, told);

		manager.updateExpiryStatus(TODAY, endIn(-1));
		manager.updateExpiryStatus(TODAY, endIn(-2));
		manager.updateExpiryStatus(TODAY.plusDays(3), endIn(-2));
		assertEquals(1, told.get(), "staying expired is no change");

		AtomicInteger second = new AtomicInteger();
		Mapper<String, Void> listener = new Mapper<String, Void>() {
			@Override
			public Void apply(String status) {
				second.incrementAndGet();
				return null;
			}
		};
		manager.addStatusListener(listener);
		manager.removeStatusListener(listener);
		manager.updateExpiryStatus(TODAY, endIn(100));
		assertEquals(2, told.get());
		assertEquals(0, second.get());
		assertFalse(manager.isExpired(), "a renewed licence is no longer expired");
	}

	@Test
	void licenceWithoutEndDateSetsNoStatus() throws Exception {
		AtomicInteger told = new AtomicInteger();
		LicenseManager manager = managerWith(true, told);

		manager.updateExpiryStatus(TODAY, 0L);

		assertNull(manager.getExpireStatus());
		assertFalse(manager.isExpired());
		assertFalse(manager.isExpiring());
		assertEquals(0, told.get());
	}
}
