/*
 * Backs an FXML dialog for choosing a scanner and its settings. initialize fills the device list
 * from LibraryManager's manager, registers a listener that tracks connects and disconnects, and
 * tries to preselect the constructor's device. Choosing a device runs DeviceSelectionHandler,
 * which rebuilds the source, mode, resolution and page-size choices. OK writes the choices into
 * the Device itself, stores it in selectedDevice and sets result to 1; cancel sets result to 0;
 * both remove the listener and close the window.
 */
package app.scan;

import eu.gnome.morena.Device;
import eu.gnome.morena.DeviceListChangeListener;
import eu.gnome.morena.Scanner;
import eu.gnome.morena.wia.WIAScanner;

import java.util.List;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import app.files.LibraryManager;

public class ScanSettingsController {

	/**
	 * Positions in adfScanChoiceBox: the handler adds Flatbed first and Document Feeder second, so
	 * these indices map a choice back to a functional unit.
	 */
	public static final int flatbedIndex = 0;
	public static final int feederIndex = 1; 
	
	/**
	 * Read by the caller after the dialog closes: 1 after OK with a device chosen, 0 otherwise.
	 */
	public int result = 0;
	
	@FXML
	private ComboBox<Device> deviceComboBox;
	@FXML
	private ChoiceBox<String> adfScanChoiceBox;
    @FXML
    private CheckBox duplexScan;
	@FXML
	private ChoiceBox<ScanModeItem> kindModesChoiceBox;
	@FXML
	private ChoiceBox<Integer> resolutionChoiceBox;
	@FXML
	private ChoiceBox<String> pagesizeChoiceBox;
	
	private DeviceListChangeListener deviceListener;

	Device settingsDevice = null;
	public Device selectedDevice;
	
	public ScanSettingsController(Device settingsFromDevice) {
		settingsDevice = settingsFromDevice;
	}

	@FXML
	protected void initialize() {
		deviceComboBox.setPromptText("Select device");
		duplexScan.setDisable(true);
		
		adfScanChoiceBox.getItems().clear();
		kindModesChoiceBox.getItems().clear();
		resolutionChoiceBox.getItems().clear();
		pagesizeChoiceBox.getItems().clear();

		// Without a manager the device list stays empty and no listener is registered.
		if (LibraryManager.getInstance().getManager() != null) {
		
			List<Device> liveDevices = LibraryManager.getInstance().getManager().listDevices();
			
			deviceComboBox.getItems().addAll(liveDevices);
			deviceComboBox.setOnAction(deviceSelectionHandler);		
			
			// Edits the combo box items directly as devices appear or vanish; deviceConnected
			// skips a device already listed, which keeps entries unique.
			deviceListener = new DeviceListChangeListener() {		
				@Override
				public void listChanged() { }		
				@Override
				public void deviceDisconnected(Device arg0) {
					System.out.println("deviceDisconnected" + arg0);
					deviceComboBox.getItems().remove(arg0);
				}		
				@Override
				public void deviceConnected(Device arg0) {
					System.out.println("deviceConnected" + arg0);
					if (!deviceComboBox.getItems().contains(arg0)) {
						deviceComboBox.getItems().add(arg0);
					}
				}
			};
			
			LibraryManager.getInstance().getManager().addDeviceListChangeListener(deviceListener);

			if (settingsDevice != null) {
				// Preselection happens only for a Scanner still among the live devices. Selecting
				// it changes the combo box value, which fires the action handler and fills the
				// choice boxes, so the selections below have items to pick from.
				if (settingsDevice instanceof Scanner) {		
					Scanner settingsFromScanner = (Scanner) settingsDevice;
					if (liveDevices.contains(settingsDevice)) {
						deviceComboBox.getSelectionModel().select(settingsDevice);
					
						// Compares the scanner's current functional unit with its flatbed and
						// feeder units; if neither matches, the handler's default, Flatbed, stays
						// selected.
						if (settingsFromScanner.getFunctionalUnit() == settingsFromScanner.getFlatbedFunctionalUnit()) {
							adfScanChoiceBox.getSelectionModel().select(flatbedIndex);
						} else if (settingsFromScanner.getFunctionalUnit() == settingsFromScanner.getFeederFunctionalUnit()) {
							adfScanChoiceBox.getSelectionModel().select(feederIndex);
						}

						if (settingsFromScanner.isDuplexSupported()) {
							duplexScan.setDisable(false);
							duplexScan.setSelected(settingsFromScanner.isDuplexEnabled());
						} else {
							duplexScan.setDisable(true);
						}
						
						ObservableList<ScanModeItem> kindModesChoiceBoxItems = kindModesChoiceBox.getItems();
						ScanModeItem settingsFromScannerSupportedMode = null;
						// Matches by mode code, because each ScanModeItem is a fresh object and
						// select would compare by identity.
						for (ScanModeItem supportedMode : kindModesChoiceBoxItems) {
							if (supportedMode.mode == settingsFromScanner.getMode()) {
								settingsFromScannerSupportedMode = supportedMode;
								break;
							}
						}
						if (settingsFromScannerSupportedMode != null) {
							kindModesChoiceBox.getSelectionModel().select(settingsFromScannerSupportedMode);
						}
						
						ObservableList<Integer> resolutionChoiceBoxItems = resolutionChoiceBox.getItems();
						// The stored resolution is selected only when it is in the supported list;
						// otherwise the first resolution stays.
						if (resolutionChoiceBoxItems.contains(settingsFromScanner.getResolution())) {
							Integer res = settingsFromScanner.getResolution();
							try {
								resolutionChoiceBox.getSelectionModel().select(res);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}		
					}
				}
			}
		
		}		
	}
	
	EventHandler<ActionEvent> deviceSelectionHandler = new DeviceSelectionHandler();	
	/**
	 * A Scanner enables and refills all choice boxes from its capabilities and selects each box's
	 * first entry; any other device, or none, clears and disables every control.
	 */
	class DeviceSelectionHandler implements EventHandler<ActionEvent> {
		@Override
		public void handle(ActionEvent event) {		
			Device device = deviceComboBox.getValue();
			if (device != null) {
				if (device instanceof WIAScanner) {
					WIAScanner ws = (WIAScanner) device;
					System.out.println("selected device: " 
						+ ws.toString() 
						+ " | cap="	+ String.format("%02X ", ws.getHandlingCapab())
						+ " sel=" + String.format("%03X ", ws.getHandlingSelect())
					);	
				}
				if (device instanceof Scanner) {			 	
					Scanner scanner = (Scanner) device;		 
					adfScanChoiceBox.setDisable(false);
					kindModesChoiceBox.setDisable(false);
					resolutionChoiceBox.setDisable(false);
					pagesizeChoiceBox.setDisable(false);
				 					
					adfScanChoiceBox.getItems().clear();
					adfScanChoiceBox.getItems().add("Flatbed");					
					// Document Feeder is offered only when the feeder unit is 0 or more, so a
					// negative value leaves Flatbed as the only source.
					if(scanner.getFeederFunctionalUnit()>= 0) {
						adfScanChoiceBox.getItems().add("Document Feeder");
					}
					adfScanChoiceBox.getSelectionModel().selectFirst();
					
					kindModesChoiceBox.getItems().clear();
					resolutionChoiceBox.getItems().clear();
					pagesizeChoiceBox.getItems().clear(); 
					List<Integer> modes = scanner.getSupportedModes();
					// Only the five listed mode codes get an entry; any other code is dropped, so
					// a scanner with none of them leaves the mode box empty.
					for (Integer mode : modes) {  				
						if (mode == 0xFFFFFFFF) {
							kindModesChoiceBox.getItems().add(new ScanModeItem(mode, "Black & White"));
						}
						if (mode == 8) {
							kindModesChoiceBox.getItems().add(new ScanModeItem(mode, "Color (8 bit)"));
						}
						if (mode == 16) {
							kindModesChoiceBox.getItems().add(new ScanModeItem(mode, "Color (16 bit)"));
						}
						if (mode == 0xFFFFFFF8) {
							kindModesChoiceBox.getItems().add(new ScanModeItem(mode, "Grayscale (8 bit)"));
						}
						if (mode == 0xFFFFFFF0) {
							kindModesChoiceBox.getItems().add(new ScanModeItem(mode, "Grayscale (16 bit)"));
						}
					}				 	
					List<Integer> supportedResolutions = scanner.getSupportedResolutions();
					resolutionChoiceBox.getItems().addAll(supportedResolutions);			 	
					pagesizeChoiceBox.getItems().addAll("Default", "A4", "A5", "Letter", "Legal");
	
					kindModesChoiceBox.getSelectionModel().selectFirst();
					resolutionChoiceBox.getSelectionModel().selectFirst();
					pagesizeChoiceBox.getSelectionModel().selectFirst();
					duplexScan.setDisable(!((Scanner) device).isDuplexSupported());
				} else {			 		
					adfScanChoiceBox.getItems().clear();
					kindModesChoiceBox.getItems().clear();
					resolutionChoiceBox.getItems().clear();
					pagesizeChoiceBox.getItems().clear();
					adfScanChoiceBox.setDisable(true);
					kindModesChoiceBox.setDisable(true);
					resolutionChoiceBox.setDisable(true);
					pagesizeChoiceBox.setDisable(true);
					duplexScan.setDisable(true);
				}
			} else {
				adfScanChoiceBox.getItems().clear();
				kindModesChoiceBox.getItems().clear();
				resolutionChoiceBox.getItems().clear();
				pagesizeChoiceBox.getItems().clear();
				adfScanChoiceBox.setDisable(true);
				kindModesChoiceBox.setDisable(true);
				resolutionChoiceBox.setDisable(true);
				pagesizeChoiceBox.setDisable(true);
				duplexScan.setDisable(true);
			}
		}
	}

	@FXML
	protected void handleOKButtonAction(ActionEvent event) throws Exception {
		Device device = readDeviceSettings();
		if (device != null) {				  
			this.selectedDevice = device;
			if (LibraryManager.getInstance().getManager() != null) {
				LibraryManager.getInstance().getManager().removeDeviceListChangeListener(deviceListener);
			}
			result = 1;
		 	Node source = (Node)event.getSource();
		 	Stage stage = (Stage) source.getScene().getWindow();
		 	stage.close();
		}
	}
	
	/**
	 * Writes the dialog's choices into the chosen Scanner and returns the device, or null when
	 * none is chosen; a non-Scanner device is returned unchanged. Duplex is enabled only when it
	 * is both supported and ticked.
	 */
	private Device readDeviceSettings() {
		Device device = deviceComboBox.getValue();
		if (device != null) {
			if (device instanceof Scanner) {
				Scanner scanner = (Scanner) device;
				int adfScanSelectedIndex = adfScanChoiceBox.getSelectionModel().getSelectedIndex();
				int funit = 0;
				if (adfScanSelectedIndex == flatbedIndex) {
					funit = scanner.getFlatbedFunctionalUnit();
				} else if (adfScanSelectedIndex == feederIndex) {
					funit = scanner.getFeederFunctionalUnit();
				}
				
				if (scanner.isDuplexSupported() && duplexScan.isSelected()) {
					scanner.setDuplexEnabled(true);
				} else {
					scanner.setDuplexEnabled(false);
				}
				
				// A negative unit, e.g. a feeder reported as -1, falls back to unit 0.
				if (funit < 0) {
					System.out.println("functional unit type not reported by WIA");
					funit = 0;
				}
				scanner.setFunctionalUnit(funit);


				// With no mode selected, e.g. when the mode box was empty, the scanner gets the
				// Black & White code.
				ScanModeItem supportedMode = kindModesChoiceBox.getSelectionModel().getSelectedItem();
				if (supportedMode != null) {
					scanner.setMode(supportedMode.mode);
				} else {
					scanner.setMode(0xFFFFFFFF); // Black & White
				}
				
				Integer resolutionSelectedItem = resolutionChoiceBox.getSelectionModel().getSelectedItem();
				// A missing or non-positive resolution falls back to 75.
				if (resolutionSelectedItem != null && resolutionSelectedItem > 0) {
					scanner.setResolution(resolutionSelectedItem);
				} else {
					scanner.setResolution(75);
				}
			}	
		}
		return device;
	}

	@FXML
	protected void cancelButtonAction(ActionEvent event) throws Exception {
		if (LibraryManager.getInstance().getManager() != null) {
			LibraryManager.getInstance().getManager().removeDeviceListChangeListener(deviceListener);
		}
		result = 0;
	 	Node source = (Node)event.getSource();
	 	Stage stage = (Stage) source.getScene().getWindow();
	 	stage.close();		
	}

	/**
	 * Pairs a scanner mode code with its label; toString supplies the text the choice box shows.
	 */
	class ScanModeItem {
		int mode;
		String label;
		public ScanModeItem(Integer mode, String label) {
			this.mode = mode;
			this.label = label;
		}
		@Override
		public String toString() {
			return label;
		}
	 }

	
}
