/*
 * Builds a search bar in which a query is a row of chip buttons placed left of an autocomplete
 * text field, each chip holding one search condition or an and/or operator. Typed text goes to a
 * suggestion provider that offers operators plus file-name, file-type, content-type and tag
 * conditions. Picking a suggestion turns it into a chip through addSuggestionChip and createChip.
 * rebuildChips then tidies the operator sequence and rebuilds the children, and runSearch gathers
 * the conditions into a SearchInfo for the controller. The chips list and focusedChip are shared
 * by the field's key handler and each chip's key handler, which move focus between chips and
 * delete them.
 */
package app.ui;

import com.pelrivo.app.DP;
import com.pelrivo.dp.AppWindow;

import app.files.DatabaseManager2;
import app.files.MainView;
import app.files.FileTypeIcons;
import app.files.Tag;
import app.contenttype.ContentTypeInfo;
import app.contenttype.ContentTypeRegistry;
import app.search.ContentTypeQuery;
import app.search.FileTypeQuery;
import app.search.AndOrQuery;
import app.search.SearchInfo;
import app.search.SearchQuery;
import app.search.TagCondition;
import app.search.FileNameQuery;
import app.ui.itemview.SavedSearchFolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

public class SearchBar extends HBox {
	/**
	 * Inline chip styles: operator chips and condition chips use different bases, and a chip with
	 * keyboard focus takes the focused base until focus leaves it, when the unfocused style
	 * matching its query type is restored.
	 */
	public static final String STYLE_OPERATOR_CHIP = "-fx-font-size: 10; -fx-base: #86ADF1;";
	public static final String STYLE_QUERY_CHIP = "-fx-font-size: 10; -fx-base: #A6C4F7;";
	public static final String STYLE_FOCUSED_CHIP = "-fx-font-size: 10; -fx-base: #2262CC;";
	public static final String STYLE_FOCUSED_PLAIN_CHIP = "-fx-font-size: 10; -fx-base: #2262CC;";
	
	/**
	 * Receives the finished search through openResults in runSearch.
	 */
	MainView controller;
	/**
	 * Supplies the tags that the suggestion provider matches against typed text.
	 */
	DatabaseManager2 tagRegistry;
	Callback<AutoCompleteTextField.Entry, String> suggestionHandler;
	Callback<String, List<AutoCompleteTextField.Entry>> suggestionProvider;
	private AutoCompleteTextField searchField;
	private Button clearButton;
	private Button searchButton;
	/**
	 * Chips in display order; every element is a SplitMenuButton made by createChip whose user
	 * data is its current SearchQuery, which the casts in the key handlers, rebuildChips and
	 * runSearch rely on.
	 */
	ArrayList<Node> chips = new ArrayList<>();
	/**
	 * Chip currently shown with the focused style, or null while the text field has focus.
	 */
	Node focusedChip = null;

	public SearchBar(MainView fileCollectionController) {
		this.controller = fileCollectionController;
		this.tagRegistry = DatabaseManager2.getInstance();
		
		this.setId(DP.getString(521));
		this.getStyleClass().add(DP.getString(522));
		
		this.setSpacing(2);
		this.setAlignment(Pos.CENTER_LEFT);
		this.setMinHeight(28);
		this.setMaxHeight(28);

		// Runs when a condition suggestion is chosen: the chip is added before the search so
		// runSearch already sees it, then focus goes back to the field.
		suggestionHandler = new Callback<AutoCompleteTextField.Entry, String>() {
			@Override
			public String call(AutoCompleteTextField.Entry suggestion) {
				addSuggestionChip(suggestion);

				runSearch();
				
				AppWindow.requestFocusLater(searchField);
				
				return "";
			}
		};

		suggestionProvider = new Callback<String, List<AutoCompleteTextField.Entry>>() {
			@Override
			public List<AutoCompleteTextField.Entry> call(String text) {
				// Blank input yields null rather than an empty list, so no suggestions are
				// offered.
				if (AppWindow.isBlank(text)) {
					return null;
				}

				ArrayList<AutoCompleteTextField.Entry> suggestions = new ArrayList<>();
				
				// Operators are offered when the typed text is a substring of "and" or "or",
				// ignoring case; typing "n" matches "and" and typing "r" matches "or", while "ad"
				// matches neither.
				if ("and".contains(text.toLowerCase()) || "or".contains(text.toLowerCase())) {
					// Group headers carry kind 1 and no user data, so createChip returns null for
					// them and choosing one adds no chip; selectable condition entries carry kind
					// 2.
					AutoCompleteTextField.Entry header = new AutoCompleteTextField.Entry(DP.getLabel(318));
					header.kind = 1;
					suggestions.add(header);
					
					AutoCompleteTextField.Entry[] operatorsSuggestions = createOperatorSuggestions();
					suggestions.add(operatorsSuggestions[0]);
					suggestions.add(operatorsSuggestions[1]);
				}

				AutoCompleteTextField.Entry header = new AutoCompleteTextField.Entry(DP.getLabel(319));
				header.kind = 1;
				suggestions.add(header);
				
				// Entries of one group share this list as extraData; createChip turns it into menu
				// items, so a chip made from the equals condition can later be switched to the
				// contains condition and back.
				ArrayList<SearchQuery> queries = new ArrayList<>();
				
				FileNameQuery searchQuery = new FileNameQuery(FileNameQuery.EQUALS, text);
				AutoCompleteTextField.Entry suggestion = new AutoCompleteTextField.Entry(searchQuery.toString());
				suggestion.kind = 2;
				suggestion.userData = searchQuery;
				suggestions.add(suggestion);
				
				suggestion.onSelect = suggestionHandler;
				suggestion.extraData = queries;
				queries.add(searchQuery);
				
				FileNameQuery searchQuery1 = new FileNameQuery(FileNameQuery.CONTAINS, text);
				AutoCompleteTextField.Entry suggestion1 = new AutoCompleteTextField.Entry(searchQuery1.toString());
				suggestion1.kind = 2;
				suggestion1.userData = searchQuery1;
				suggestions.add(suggestion1);
				
				suggestion1.onSelect = suggestionHandler;
				suggestion1.extraData = queries;
				queries.add(searchQuery1);
				
				// Each matching file type becomes its own entry, all sharing queries1, so a
				// file-type chip's menu lists every file type that matched when it was picked.
				Map<String, Integer> fileTypes = FileTypeIcons.findFileTypesMatching(text);
				if (fileTypes.size() > 0) {
					AutoCompleteTextField.Entry header1 = new AutoCompleteTextField.Entry(DP.getLabel(320));
					header1.kind = 1;
					suggestions.add(header1);
					
					ArrayList<SearchQuery> queries1 = new ArrayList<>();
					
					Set<Map.Entry<String, Integer>> fileTypeEntries = fileTypes.entrySet();
					for (Map.Entry<String, Integer> entry : fileTypeEntries) {
						String fileTypeText = entry.getKey();
						int fileType = entry.getValue();
						
						FileTypeQuery searchQuery2 = new FileTypeQuery(0, fileType, fileTypeText);
						AutoCompleteTextField.Entry suggestion2 = new AutoCompleteTextField.Entry(searchQuery2.toString());
						suggestion2.kind = 2;
						suggestion2.userData = searchQuery2;
						suggestions.add(suggestion2);
						
						suggestion2.onSelect = suggestionHandler;
						suggestion2.extraData = queries1;
						queries1.add(searchQuery2);
					}
				}
				
				Set<ContentTypeInfo> contentTypes = ContentTypeRegistry.getInstance().searchByDescription(text);
				// A null result from the registry is treated like an empty set.
				if (contentTypes != null && contentTypes.size() > 0) {
					AutoCompleteTextField.Entry header1 = new AutoCompleteTextField.Entry(DP.getLabel(321));
					header1.kind = 1;
					suggestions.add(header1);
					
					ArrayList<SearchQuery> queries1 = new ArrayList<>();
					
					for (ContentTypeInfo contentType : contentTypes) {
						ContentTypeQuery searchQuery2 = new ContentTypeQuery(0, contentType);
						AutoCompleteTextField.Entry suggestion2 = new AutoCompleteTextField.Entry(searchQuery2.toString());
						suggestion2.kind = 2;
						suggestion2.userData = searchQuery2;
						suggestions.add(suggestion2);
						
						suggestion2.onSelect = suggestionHandler;
						suggestion2.extraData = queries1;
						queries1.add(searchQuery2);
					}
				}
				
				// Tag names are matched by substring, ignoring case; for example the text "Pro"
				// matches both "project" and "Proof".
				ArrayList<Tag> tagsList = new ArrayList<>();
				Tag[] tags = tagRegistry.getTags(false, false);
				String textLowerCase = text.toLowerCase();
				for (Tag tag : tags) {
					if (tag.getName().toLowerCase().contains(textLowerCase)) {
						tagsList.add(tag);
					}
				}
				
				if (tagsList.size() > 0) {
					AutoCompleteTextField.Entry header1 = new AutoCompleteTextField.Entry(DP.getLabel(127));
					header1.kind = 1;
					suggestions.add(header1);
					
					ArrayList<SearchQuery> queries1 = new ArrayList<>();
					
					for (Tag tag : tagsList) {
						TagCondition searchQuery2 = new TagCondition(TagCondition.CONTAINS, tag);
						AutoCompleteTextField.Entry suggestion2 = new AutoCompleteTextField.Entry(searchQuery2.toString());
						suggestion2.kind = 2;
						suggestion2.userData = searchQuery2;
						suggestions.add(suggestion2);
						
						suggestion2.onSelect = suggestionHandler;
						suggestion2.extraData = queries1;
						queries1.add(searchQuery2);
					}
					
					return suggestions;
				}
				
				return suggestions;
			}
		};

		searchField = new AutoCompleteTextField(suggestionProvider);
		searchField.setPromptText(DP.getLabel(322));

		searchField.setStyle("-fx-base: #444444;");
		searchField.setPopupStyle("-fx-text-fill: #333333; -fx-font-size: 11;");
		searchField.getPopup().setVisibleRowCount(30);
		
		searchField.setOnKeyPressed(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent ke) {
				KeyCode keyCode = ke.getCode();
				
				// Any key press in the field first drops the focus style from a previously focused
				// chip, so after this block focusedChip is null and the check below depends only
				// on the text and the chip count.
				if (focusedChip != null) {
					SearchQuery searchQuery = (SearchQuery) focusedChip.getUserData();
					if (searchQuery instanceof AndOrQuery) {
						focusedChip.setStyle(STYLE_OPERATOR_CHIP);
					} else {
						focusedChip.setStyle(STYLE_QUERY_CHIP);
					}

					focusedChip = null;
				}

				// Backspace or Left in an empty field moves focus onto the last chip, where the
				// chip's own key handler takes over; with text present the key edits the text as
				// usual.
				if (keyCode.equals(KeyCode.BACK_SPACE) || keyCode.equals(KeyCode.LEFT)) {
					String text = searchField.getText();
					if (text.length() == 0 && focusedChip == null && chips.size() > 0) {
						focusedChip = chips.get(chips.size() - 1);
						if (focusedChip != null) {
							SearchQuery searchQuery = (SearchQuery) focusedChip.getUserData();
							if (searchQuery instanceof AndOrQuery) {
								focusedChip.setStyle(STYLE_FOCUSED_CHIP);
							} else {
								focusedChip.setStyle(STYLE_FOCUSED_PLAIN_CHIP);
							}
							
							AppWindow.requestFocusLater(focusedChip);
						}
					}
				}
			}
			
		});

		// Both buttons start hidden; the children listener below shows them once chips exist.
		clearButton = new Button();
		clearButton.getStyleClass().add(DP.getString(523));
		clearButton.setVisible(false);

		searchButton = new Button();
		searchButton.getStyleClass().add(DP.getString(524));
		searchButton.setVisible(false);

		this.getChildren().addAll(searchField, searchButton, clearButton);

		// Clearing drops every chip and leaves only the three fixed children, which hides both
		// buttons through the listener; it does not run a search.
		clearButton.setOnAction((ActionEvent event) -> {
			searchField.setText("");
			AppWindow.requestFocusLater(searchField);
			
			chips.clear();
			this.getChildren().clear();
			this.getChildren().addAll(searchField, searchButton, clearButton);
		});
		
		searchButton.setOnAction((ActionEvent event) -> {
			runSearch();
		});

		// The field and the two buttons are always the last three children, so more than three
		// children means at least one chip is present.
		this.getChildren().addListener(new ListChangeListener<Node>() {

			@Override
			public void onChanged(ListChangeListener.Change<? extends Node> change) {
				clearButton.setVisible(getChildren().size() > 3);
				searchButton.setVisible(getChildren().size() > 3);
			}

		});
		
		this.getStylesheets().add(DP.getString(10));
	}
	
	/**
	 * Installs a chip's keyboard behaviour; it acts only while some chip is focused and the meta
	 * key is not held, and each handled key is consumed so it goes no further.
	 */
	private void bindChipKeys(Node node) {
		node.setOnKeyPressed(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent ke) {
				KeyCode keyCode = ke.getCode();
				
				if (focusedChip != null && !ke.isMetaDown()) {
					SplitMenuButton splitMenuButton = (SplitMenuButton) focusedChip;
					// The chip's menu is closed first so that navigation or deletion never leaves
					// it open; only the other-arrow branch below reopens it.
					splitMenuButton.hide();

					// Backspace deletes the focused chip; rebuildChips(false) then drops an
					// operator left at the front or doubled, and puts an operator between two
					// conditions that became neighbours, before the search reruns without the
					// chip.
					if (keyCode.equals(KeyCode.BACK_SPACE)) {
						chips.remove(focusedChip);
						rebuildChips(false);
						focusedChip = null;
						AppWindow.requestFocusLater(searchField);
						runSearch();

						ke.consume();
					} else if (keyCode.equals(KeyCode.RIGHT)) {
						int indexFocus = chips.indexOf(focusedChip);
						// Right on the last chip returns focus to the text field; on any earlier
						// chip it moves focus one chip to the right.
						if (indexFocus == chips.size() - 1) {
							SearchQuery searchQuery = (SearchQuery) focusedChip.getUserData();
							if (searchQuery instanceof AndOrQuery) {
								focusedChip.setStyle(STYLE_OPERATOR_CHIP);
							} else {
								focusedChip.setStyle(STYLE_QUERY_CHIP);
							}
							
							focusedChip = null;
							AppWindow.requestFocusLater(searchField);
						} else if (indexFocus < chips.size() - 1) {
							SearchQuery searchQuery = (SearchQuery) focusedChip.getUserData();
							if (searchQuery instanceof AndOrQuery) {
								focusedChip.setStyle(STYLE_OPERATOR_CHIP);
							} else {
								focusedChip.setStyle(STYLE_QUERY_CHIP);
							}

							focusedChip = null;

							focusedChip = chips.get(indexFocus + 1);
							if (focusedChip != null) {
								SearchQuery searchQuery1 = (SearchQuery) focusedChip.getUserData();
								if (searchQuery1 instanceof AndOrQuery) {
									focusedChip.setStyle(STYLE_FOCUSED_CHIP);
								} else {
									focusedChip.setStyle(STYLE_FOCUSED_PLAIN_CHIP);
								}
								
								AppWindow.requestFocusLater(focusedChip);
							}
						}

						ke.consume();
					} else if (keyCode.equals(KeyCode.LEFT)) {
						int indexFocus = chips.indexOf(focusedChip);
						// Left on the first chip keeps focus there, though the key is still
						// consumed.
						if (indexFocus > 0) {
							SearchQuery searchQuery = (SearchQuery) focusedChip.getUserData();
							if (searchQuery instanceof AndOrQuery) {
								focusedChip.setStyle(STYLE_OPERATOR_CHIP);
							} else {
								focusedChip.setStyle(STYLE_QUERY_CHIP);
							}

							focusedChip = null;

							focusedChip = chips.get(indexFocus - 1);
							if (focusedChip != null) {
								SearchQuery searchQuery1 = (SearchQuery) focusedChip.getUserData();
								if (searchQuery1 instanceof AndOrQuery) {
									focusedChip.setStyle(STYLE_FOCUSED_CHIP);
								} else {
									focusedChip.setStyle(STYLE_FOCUSED_PLAIN_CHIP);
								}
								
								AppWindow.requestFocusLater(focusedChip);
							}
						}

						ke.consume();
					} else if (keyCode.isArrowKey()) {
						splitMenuButton = (SplitMenuButton) focusedChip;
						splitMenuButton.show();
						ke.consume();
					} else if (keyCode.equals(KeyCode.DELETE)) {
						chips.remove(focusedChip);
						rebuildChips(false);
						focusedChip = null;
						AppWindow.requestFocusLater(searchField);
						runSearch();

						ke.consume();
					}
				}
			}

		});
	}
	
	/**
	 * Builds the two operator entries, AndOrQuery(0) first and AndOrQuery(1) second, sharing one
	 * list so an operator chip's menu offers both types and can toggle between them; rebuildChips
	 * takes index 0 for the operator it inserts.
	 */
	protected AutoCompleteTextField.Entry[] createOperatorSuggestions() {
		AutoCompleteTextField.Entry[] suggestions = new AutoCompleteTextField.Entry[2];
		
		ArrayList<SearchQuery> queries = new ArrayList<>();

		AndOrQuery searchQuery = new AndOrQuery(0);
		AutoCompleteTextField.Entry suggestion = new AutoCompleteTextField.Entry(searchQuery.toString());
		suggestion.kind = 2;
		suggestion.userData = searchQuery;
		suggestions[0] = suggestion;

		suggestion.onSelect = suggestionHandler;
		suggestion.extraData = queries;
		queries.add(searchQuery);

		AndOrQuery searchQuery1 = new AndOrQuery(1);
		AutoCompleteTextField.Entry suggestion1 = new AutoCompleteTextField.Entry(searchQuery1.toString());
		suggestion1.kind = 2;
		suggestion1.userData = searchQuery1;
		suggestions[1] = suggestion1;

		suggestion1.onSelect = suggestionHandler;
		suggestion1.extraData = queries;
		queries.add(searchQuery1);

		return suggestions;
	}
	
	@Override
	protected void layoutChildren() {
		// Runs the HBox layout first, then moves both buttons to fixed spots at the right edge;
		// with a width of 300 the clear button sits at x 282 and the search button at x 268, both
		// 8 from the top.
		super.layoutChildren();

		clearButton.resizeRelocate(this.getWidth() - 18, 8, 12, 13);
		searchButton.resizeRelocate(this.getWidth() - 32, 8, 13, 13);
	}

	private void addSuggestionChip(AutoCompleteTextField.Entry suggestion) {
		SplitMenuButton splitMenuButton = createChip(suggestion);
		// Header entries hold no SearchQuery, so nothing is added for them.
		if (splitMenuButton == null) {
			return;
		}
		chips.add(splitMenuButton);
		
		searchField.setText("");
		AppWindow.requestFocusLater(searchField);
		
		// Passing false keeps a trailing operator, so an operator picked after a condition stays
		// in place waiting for the next condition.
		rebuildChips(false);
	}
	
	private SplitMenuButton createChip(AutoCompleteTextField.Entry suggestion) {
		Object userData = suggestion.userData;
		if (userData == null || !(userData instanceof SearchQuery)) {
			return null;
		}
		
		SearchQuery searchQuery = (SearchQuery) userData;
		final SplitMenuButton splitMenuButton = new SplitMenuButton();
		splitMenuButton.setText(searchQuery.toString());
		splitMenuButton.setUserData(searchQuery);

		if (searchQuery instanceof AndOrQuery) {
			splitMenuButton.setStyle(STYLE_OPERATOR_CHIP);
		} else {
			splitMenuButton.setStyle(STYLE_QUERY_CHIP);
		}

		// The shared lists built by the suggestion provider and createOperatorSuggestions hold
		// only SearchQuery objects, which the unchecked cast relies on.
		if (suggestion.extraData != null && suggestion.extraData instanceof ArrayList<?>) {
			ArrayList<SearchQuery> queries = (ArrayList<SearchQuery>) suggestion.extraData;
			
			// Operator chips get no Remove item in their menu; only condition chips do.
			if (!(searchQuery instanceof AndOrQuery)) {
				MenuItem removeMenuItem = new MenuItem(DP.getLabel(323));
				splitMenuButton.getItems().add(removeMenuItem);
				splitMenuButton.getItems().add(new SeparatorMenuItem());

				removeMenuItem.setOnAction(new EventHandler<ActionEvent>() {
					public void handle(ActionEvent event) {
						chips.remove(splitMenuButton);
						// Removing through the menu passes true, so an operator left at the end of
						// the row is dropped as well, unlike removal by key.
						rebuildChips(true);
						
						AppWindow.requestFocusLater(searchField);
						
						runSearch();
					}
				});
			}
			
			if (queries.size() > 0) {
				// Each query in the group becomes a menu item, including the chip's current one;
				// choosing one replaces the chip's label and query in place and reruns the search.
				for (final SearchQuery searchQuery2 : queries) {
					MenuItem menuItem = new MenuItem(searchQuery2.toString());
					menuItem.setUserData(searchQuery2);

					menuItem.setOnAction(new EventHandler<ActionEvent>() {
						public void handle(ActionEvent event) {
							splitMenuButton.setText(searchQuery2.toString());
							splitMenuButton.setUserData(searchQuery2);
							
							runSearch();
						}
					});

					splitMenuButton.getItems().add(menuItem);
				}
			}
		}

		bindChipKeys(splitMenuButton);
		
		return splitMenuButton;
	}
	
	/**
	 * Tidies the chip row: an operator at the front is dropped, optionally one at the end too, the
	 * second of two adjacent operators is dropped, and AndOrQuery(0) is put between two adjacent
	 * conditions. With false, [and, A, or, and, B, C] becomes [A, or, and, B, C], then the pair
	 * (or, and) removes the second operator and the pair (B, C) inserts one before C, giving [A,
	 * or, B, op, C].
	 */
	private void rebuildChips(boolean removeLastAndOr) {
		if (chips.size() > 0) {
			SplitMenuButton splitMenuButton = (SplitMenuButton) chips.get(0);
			SearchQuery searchQuery = (SearchQuery) splitMenuButton.getUserData();
			if (searchQuery instanceof AndOrQuery) {
				chips.remove(splitMenuButton);
			}
		}
		
		if (removeLastAndOr && chips.size() > 0) {
			SplitMenuButton splitMenuButton = (SplitMenuButton) chips.get(chips.size() - 1);
			SearchQuery searchQuery = (SearchQuery) splitMenuButton.getUserData();
			if (searchQuery instanceof AndOrQuery) {
				chips.remove(splitMenuButton);
			}
		}
		
		if (chips.size() > 1) {
			ArrayList<Node> nodesToRemove = new ArrayList<>();
			ArrayList<Node> addAndAtNodes = new ArrayList<>();
		
			// Pairs are judged on the list as it stood before any change and the changes are
			// applied afterwards, so no removal shifts the indexes this loop reads.
			for (int index = 1; index < chips.size(); index++) {
				SplitMenuButton splitMenuButton1 = (SplitMenuButton) chips.get(index - 1);
				SearchQuery searchQuery1 = (SearchQuery) splitMenuButton1.getUserData();

				SplitMenuButton splitMenuButton2 = (SplitMenuButton) chips.get(index);
				SearchQuery searchQuery2 = (SearchQuery) splitMenuButton2.getUserData();

				if (searchQuery1 instanceof AndOrQuery && searchQuery2 instanceof AndOrQuery) {
					nodesToRemove.add(splitMenuButton2);
				}
				
				if (!(searchQuery1 instanceof AndOrQuery) && !(searchQuery2 instanceof AndOrQuery)) {
					addAndAtNodes.add(splitMenuButton2);
				}
			}
			
			for (Node node : nodesToRemove) {
				chips.remove(node);
			}

			for (Node node : addAndAtNodes) {
				// The index is looked up again because earlier removals shift positions; inserting
				// at that index places the new operator between the condition and its left
				// neighbour.
				int index = chips.indexOf(node);
				if (index > 0) {
					AutoCompleteTextField.Entry[] operatorsSuggestions = createOperatorSuggestions();
					SplitMenuButton splitMenuButton = createChip(operatorsSuggestions[0]);
					
					chips.add(index, splitMenuButton);
				}
			}
		}
		
		// Children are rebuilt from scratch with the chips first and the field and buttons last,
		// which keeps the three fixed children at the end as the children listener expects.
		this.getChildren().clear();
		this.getChildren().addAll(chips);
		this.getChildren().addAll(searchField, searchButton, clearButton);
	}
	
	/**
	 * Turns the chip row into a SearchInfo and opens its results; with no chips nothing is run.
	 */
	protected void runSearch() {
		if (chips.size() > 0) {
			ArrayList<SearchQuery> searchQueries = new ArrayList<>();
			
			SearchQuery lastDummyAndOrQuery = null;
			
			// Operator chips are not passed on; each condition takes the type of the nearest
			// operator chip to its left, written onto the query object that the chip and its menu
			// share. For [A, op, B] only B's type changes, and A keeps whatever type it already
			// had.
			for (int index = 0; index < chips.size(); index++) {
				SplitMenuButton splitMenuButton = (SplitMenuButton) chips.get(index);
				SearchQuery searchQuery = (SearchQuery) splitMenuButton.getUserData();
				if (searchQuery instanceof AndOrQuery) {
					lastDummyAndOrQuery = searchQuery;
				} else {
					if (lastDummyAndOrQuery != null) {
						searchQuery.setAndOrType(lastDummyAndOrQuery.getAndOrType());
					}
					
					searchQueries.add(searchQuery);
				}
			}
			
			// Every search started from the bar uses result type 0.
			int resultType = 0;
			
			SearchInfo savedSearch = new SearchInfo();
			savedSearch.setResultType(resultType);
			savedSearch.setSearchQueries(searchQueries.toArray(new SearchQuery[0]));
			// sort order 0 is the default: SearchInfo keeps no sort order (setSortOrder(0))
			
			controller.openResults(new SavedSearchFolder(savedSearch));
			
			AppWindow.requestFocusLater(searchField);
		}
	}

	public void reset() {
	}
}
