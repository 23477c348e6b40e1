/*
 * Attaches a value tooltip to every data node of an XY or pie chart, built from a prefix, the
 * point's value and a suffix. Each tooltip shows on hover through Tooltip.install. A click handler
 * also shows it next to the cursor, shifted by the shared offsets, and auto-hide closes it again.
 */
package app.toolkit;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;

public class ChartTooltips {
	/**
	 * Pixel offsets from the click point, shared by every tooltip these methods create.
	 */
	private static int offsetX = 10;
	private static int offsetY = 7;
	
	public static void addSeriesTooltips(XYChart chart,String tooltipStartStr, String tooltipEndStr) {
		ObservableList<XYChart.Series> chartData = chart.getData();
		
		for(XYChart.Series series : chartData) {
			ObservableList<XYChart.Data> seriesData = series.getData();
			for(XYChart.Data data : seriesData)
				addDataTooltip(data,tooltipStartStr,tooltipEndStr);
		}
	}
	
	/**
	 * The data must already belong to a chart so that getNode() is non-null. The text is fixed at
	 * this point, so later changes to Y are not shown. Example: prefix "Sales: ", Y value 42 and
	 * suffix " units" give "Sales: 42 units".
	 */
	public static void addDataTooltip(XYChart.Data data,String tooltipStartStr,String tooltipEndStr) {
		Node node = data.getNode();
		Tooltip tooltip = new Tooltip(tooltipStartStr + data.getYValue().toString() + tooltipEndStr);
		Tooltip.install(node, tooltip);
		tooltip.setAutoHide(true);
		// Replaces any click handler already set on the node.
		node.setOnMouseClicked(new EventHandler<MouseEvent>() {
			public void showTooltipOnClick(javafx.scene.input.MouseEvent event) {
				tooltip.show(node, event.getScreenX()+ offsetX, event.getScreenY()+ offsetY);
			};

			@Override
			public void handle(MouseEvent arg0) {
				showTooltipOnClick(arg0);
			}
		});
	}
	
	public static void addPieTooltips(PieChart pieChart, String tooltipStartStr, String tooltipEndStr) {
		ObservableList<PieChart.Data> chartData = pieChart.getData();
		for(PieChart.Data data : chartData)
			addPieDataTooltip(data,tooltipStartStr,tooltipEndStr);
	}
	
	public static void addPieDataTooltip(PieChart.Data data,String tooltipStartStr,String tooltipEndStr) {
		Node node = data.getNode();
		// The pie value is cut to an int, so 12.7 shows as 12.
		Tooltip tooltip = new Tooltip(tooltipStartStr + (int)data.getPieValue() + tooltipEndStr);
		Tooltip.install(node, tooltip);
		tooltip.setAutoHide(true);
		node.setOnMouseClicked(new EventHandler<MouseEvent>() {
			public void showTooltipOnClick(javafx.scene.input.MouseEvent event) {
				tooltip.show(node, event.getScreenX() + offsetX, event.getScreenY()+ offsetY);
			};

			@Override
			public void handle(MouseEvent arg0) {
				showTooltipOnClick(arg0);
			}
		});
	}
	
}
