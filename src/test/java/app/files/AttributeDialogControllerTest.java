package app.files;

import static com.pelrivo.app.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelrivo.app.FxTestSupport;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/*
 * Creating a domain attribute in the attribute dialog. The dialog's FXML is named by a hidden string,
 * so each @FXML control is made and injected the way FXMLLoader injects it, the type list is filled
 * as the FXML fills it, and initialize is called as FXMLLoader calls it.
 */
class AttributeDialogControllerTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void app() throws Exception {
		FxTestSupport.startAsApp5(home);
	}

	private static AttributeDialogController open(Attribute attribute) throws Exception {
		AttributeDialogController controller = new AttributeDialogController(attribute);
		for (Field field : AttributeDialogController.class.getDeclaredFields()) {
			if (field.isAnnotationPresent(FXML.class)) {
				field.setAccessible(true);
				field.set(controller, field.getType().getConstructor().newInstance());
			}
		}
		AttributeDialogControllerTest.<ChoiceBox<String>> control(controller, "attributeTypeChoiceBox").getItems()
				.addAll("text", "number", "date", "boolean", "domain");
		Method initialize = AttributeDialogController.class.getDeclaredMethod("initialize");
		initialize.setAccessible(true);
		initialize.invoke(controller);
		return controller;
	}

	@SuppressWarnings("unchecked")
	private static <T> T control(AttributeDialogController controller, String name) throws Exception {
		Field field = AttributeDialogController.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(controller);
	}

	@Test
	void aDomainAttributeWithoutADefaultKeepsItsDomain() throws Exception {
		DatabaseManager2 store = DatabaseManager2.getInstance();
		LibraryManager.getInstance().createAttributeDomain("Status", 0, new AttributeDomainValue[0]);
		AttributeDomain domain = store.getAttributeDomains()[0];

		onFx(() -> {
			AttributeDialogController dialog = open(null);
			AttributeDialogControllerTest.<TextField> control(dialog, "nameTextField").setText("State");
			AttributeDialogControllerTest.<ChoiceBox<String>> control(dialog, "attributeTypeChoiceBox").getSelectionModel().select(4);
			AttributeDialogControllerTest.<ChoiceBox<AttributeDomain>> control(dialog, "selectDomainChoiceBox").getSelectionModel()
					.select(domain);
			Button ok = new Button();
			new Stage().setScene(new Scene(ok));
			dialog.handleOKButtonAction(new ActionEvent(ok, null));
			return null;
		});

		Attribute saved = store.getAttributes()[0];
		assertEquals(4, saved.getAttributeType());
		assertSame(domain, store.getAttributeDomain(saved.getSelectedDomain()), "the chosen domain is saved");
		assertSame(domain, onFx(() -> AttributeDialogControllerTest.<ChoiceBox<AttributeDomain>> control(open(saved),
				"selectDomainChoiceBox").getSelectionModel().getSelectedItem()),
				"and shown again when the attribute is edited");
	}
}
