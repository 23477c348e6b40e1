package app.files;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.controlsfx.control.CheckComboBox;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.pelrivo.app.DP;
import com.pelrivo.app.FxTestSupport;

import app.fileview.FileItemsBase;
import app.filter.FileItemFilter;
import app.ui.ClearableTextField;
import javafx.collections.FXCollections;
import javafx.scene.control.CheckBox;

/** The filter bar: a name and a tag, matched both ("match all") or either. */
class MainBrowserPaneTest {

	@BeforeAll
	static void setUp() {
		FxTestSupport.startFx();
		if (DP.getInstance() == null) {
			new DP();
		}
	}

	@Test
	void matchAllNeedsBothTheNameAndTheTag() throws Exception {
		Tag paid = new Tag();
		paid.setId(7);
		FileItem paidInvoice = item("invoice-1.pdf", paid);
		FileItem openInvoice = item("invoice-2.pdf", null);
		FileItem paidReceipt = item("receipt.pdf", paid);

		AppWindowController appWindow = new AppWindowController(AppWindowManager.AppWindowInitials.forFileItem(null));
		MainView mainView = new MainView(appWindow, null);
		MainBrowserPane pane = new MainBrowserPane(appWindow, mainView);
		FileItemsBase view = FileItemsBase.createView(FileItemsBase.TYPE_LIST, pane, mainView);
		set(pane, MainBrowserPane.class, "fileItemsView", view);
		pane.nameFilterBox = new ClearableTextField();
		pane.nameFilterBox.getTextField().setText("Invoice");
		pane.tagComboBox = new CheckComboBox<>(FXCollections.observableArrayList(paid));
		pane.tagComboBox.getCheckModel().check(paid);
		pane.matchAllCheckBox = new CheckBox();
		Method applyFilters = MainBrowserPane.class.getDeclaredMethod("applyFilters");
		applyFilters.setAccessible(true);

		pane.matchAllCheckBox.setSelected(true);
		applyFilters.invoke(pane);
		assertEquals(List.of(paidInvoice), shown(view, paidInvoice, openInvoice, paidReceipt));

		pane.matchAllCheckBox.setSelected(false);
		applyFilters.invoke(pane);
		assertEquals(List.of(paidInvoice, openInvoice, paidReceipt), shown(view, paidInvoice, openInvoice, paidReceipt));
	}

	private static FileItem item(String name, Tag tag) {
		FileItem item = new FileItem(0, name, true, 0);
		item.setTags(tag == null ? null : TagUtils.tagIdsString(new Tag[] { tag }));
		return item;
	}

	/** The items that the view's filters, as the pane set them, let through. */
	private static List<FileItem> shown(FileItemsBase view, FileItem... items) throws Exception {
		FileItemFilter[] filters = (FileItemFilter[]) get(view, "filters");
		boolean checkOr = (Boolean) get(view, "filtersCheckOr");
		return Arrays.stream(items).filter(item -> FileItemFilter.matchesFilters(item, filters, checkOr)).collect(Collectors.toList());
	}

	private static Object get(Object target, String name) throws Exception {
		Field field = FileItemsBase.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	private static void set(Object target, Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
