package com.melnolio.playlistmanager.dynamic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.melnolio.playlistmanager.BroadcastActions;
import com.melnolio.playlistmanager.PlaylistUtils;
import com.melnolio.playlistmanager.R;

import java.util.ArrayList;

/**
 * The rules list of the dynamic playlist editors. A row edits one rule: its type, its operator
 * among those of the type, and its text. A subset rule holds a subset id instead of a text and
 * shows a button that opens the subset's own rules.
 */
public class RuleAdapter extends ArrayAdapter<DynamicValue> {
	/**
	 * Type index of the subset rule; type spinner positions equal type indexes.
	 */
	private static final int SUBSET = 11;

	/**
	 * Operator labels, indexed by a type's first operator divided by two.
	 */
	private static final int[] operatorLabels = {
			R.array.rule_operators_text,
			R.array.rule_operators_number,
			R.array.rule_operators_list
	};

	private LayoutInflater inflater;
	private SharedPreferences preferences;

	/**
	 * Rows are recycled, so each one edits the rule it was last bound to; while binding it edits
	 * none.
	 */
	private class RuleRow implements AdapterView.OnItemSelectedListener, TextWatcher,
			View.OnClickListener {
		private DynamicValue rule;
		private Spinner typeSpinner;
		private Spinner operatorSpinner;
		private EditText textEdit;
		private Button subsetButton;

		private RuleRow(View row) {
			typeSpinner = (Spinner) row.findViewById(R.id.rule_type);
			operatorSpinner = (Spinner) row.findViewById(R.id.rule_operator);
			textEdit = (EditText) row.findViewById(R.id.rule_text);
			subsetButton = (Button) row.findViewById(R.id.rule_subset);
			typeSpinner.setOnItemSelectedListener(this);
			operatorSpinner.setOnItemSelectedListener(this);
			textEdit.addTextChangedListener(this);
			subsetButton.setOnClickListener(this);
		}

		private void bind(DynamicValue value) {
			// Cleared so the events that setSelection and setText fire during binding don't write
			// into this rule or the row's previous one.
			rule = null;
			typeSpinner.setSelection(value.type);
			showOperators(value);
			textEdit.setText(value.text);
			// Only from here on do edits reach the rule.
			rule = value;
		}

		private void showOperators(DynamicValue value) {
			// Operator spinner positions are offsets from the type's first operator, kept on the
			// value. The first operators 0, 2 and 4 map to labels 0, 1 and 2.
			value.firstOperator = BroadcastActions.allowedOperator(value.type, 0);
			operatorSpinner.setAdapter(ArrayAdapter.createFromResource(getContext(),
					operatorLabels[value.firstOperator / 2], android.R.layout.simple_spinner_item));
			// For example, a number rule with operator 4 has first operator 2 and selects position
			// 2.
			operatorSpinner.setSelection(value.getOperator() - value.firstOperator);

			boolean subset = (value.type == SUBSET);
			textEdit.setVisibility(subset ? View.GONE : View.VISIBLE);
			subsetButton.setVisibility(subset ? View.VISIBLE : View.GONE);
			// A subset's name is stored under "ss_<id>_name"; an unnamed or missing subset shows
			// the default label.
			String name = preferences.getString("ss_" + value.text + "_name", "");
			subsetButton.setText("".equals(name) ? getContext().getString(R.string.button_edit_subset) : name);
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Ignores events fired while binding.
			if (rule == null) {
				return;
			}
			// Comparing with the current type skips the echo of setSelection from binding or
			// showOperators.
			if (parent == typeSpinner && position != rule.type) {
				// A subset id and a text don't stand for each other
				if (position == SUBSET || rule.type == SUBSET) {
					rule.text = "";
					textEdit.setText("");
				}
				rule.type = position;
				// The operator is reset because the old one may not belong to the new type;
				// showOperators then rebuilds the choices.
				rule.setOperator(0);
				showOperators(rule);
			} else if (parent == operatorSpinner
					&& rule.firstOperator + position != rule.getOperator()) {
				rule.setOperator(rule.firstOperator + position);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}

		@Override
		public void afterTextChanged(Editable s) {
			if (rule != null) {
				rule.text = s.toString();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		/**
		 * Opens the subset's rules, first making a new subset, one more than the largest id in
		 * "key_subsets_ids", when the rule has none or its subset was deleted.
		 */
		@Override
		public void onClick(View v) {
			ArrayList<Integer> ids = PlaylistUtils.parseIdList(
					preferences.getString("key_subsets_ids", "[]"));
			if ("".equals(rule.text) || !ids.contains(Integer.valueOf(rule.text))) {
				// One more than the largest existing id, or 1 when there are none. For example,
				// [1, 4] gives 5.
				int newId = 1;
				for (int i = 0; i < ids.size(); i++) {
					newId = Math.max(newId, ids.get(i) + 1);
				}
				ids.add(newId);
				// Committed before the subset editor starts, so the new id is already saved when
				// it opens.
				preferences.edit().putString("key_subsets_ids", ids.toString()).commit();
				rule.text = String.valueOf(newId);
			}
			Intent intent = new Intent(getContext(), EditSubsetRulesActivity.class);
			// rule.text now holds an id listed in "key_subsets_ids".
			intent.putExtra("subset_id", Integer.parseInt(rule.text));
			getContext().startActivity(intent);
		}
	}

	public RuleAdapter(Context context, ArrayList<DynamicValue> rules) {
		super(context, 0, rules);
		inflater = LayoutInflater.from(context);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RuleRow row;
		// Each row view carries its RuleRow as a tag, so recycled views keep their listeners.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_rule, parent, false);
			row = new RuleRow(convertView);
			convertView.setTag(row);
		} else {
			row = (RuleRow) convertView.getTag();
		}
		// Bound on every call, since a recycled row may still show another rule.
		row.bind(getItem(position));
		return convertView;
	}
}
