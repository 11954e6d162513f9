// Stand-in for the SDK's pass front view: the header, primary, secondary and auxiliary fields (label and
// formatted value) and the barcode's text, with a control asking the parent PassbookCallback for the back.
package re.notifica.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import re.notifica.R;
import re.notifica.passbook.Passbook;
import re.notifica.passbook.PassbookBarcode;
import re.notifica.passbook.PassbookCallback;
import re.notifica.passbook.PassbookField;

public class PassbookViewerFrontFragment extends Fragment {

    static final String ARG_PASS = "re.notifica.intent.extra.Passbook";

    public static PassbookViewerFrontFragment newInstance(Passbook pass) {
        PassbookViewerFrontFragment fragment = new PassbookViewerFrontFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PASS, pass);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Passbook pass = getArguments().getParcelable(ARG_PASS);
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        addFields(column, pass.getHeaderFields());
        addFields(column, pass.getPrimaryFields());
        addFields(column, pass.getSecondaryFields());
        addFields(column, pass.getAuxiliaryFields());
        PassbookBarcode barcode = pass.getBarcode();
        if (barcode != null) {
            addText(column, barcode.getAltText() != null ? barcode.getAltText() : barcode.getMessage(), 14);
        }
        return wrap(column, R.string.notificare_passbook_show_back, v -> ((PassbookCallback) getParentFragment()).onBackViewRequested());
    }

    static void addFields(LinearLayout column, List<PassbookField> fields) {
        for (PassbookField field : fields) {
            addText(column, field.getLabel(), 12);
            addText(column, field.getFormattedValue(), 18);
        }
    }

    static void addText(LinearLayout column, String text, int sp) {
        TextView view = new TextView(column.getContext());
        view.setText(text);
        view.setTextSize(sp);
        column.addView(view);
    }

    /** The column with the flip control below it, scrollable, with some padding. */
    static View wrap(LinearLayout column, int controlText, View.OnClickListener onClick) {
        Context context = column.getContext();
        Button control = new Button(context);
        control.setText(controlText);
        control.setOnClickListener(onClick);
        column.addView(control);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        column.setPadding(padding, padding, padding, padding);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(column);
        return scroll;
    }
}
