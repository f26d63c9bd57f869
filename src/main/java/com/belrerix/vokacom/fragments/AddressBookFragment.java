/*
 * Shows the addresses saved in the local SQLite store as a list and lets the user load, rename,
 * retype or delete them. onCreateView creates the API client, the database helper and the list
 * view that loadSavedAddress needs. The list is rebuilt on every resume and whenever a
 * "loadSavedAddress" message arrives on the global bus, and the fragment is subscribed to that bus
 * between onStart and onStop. A tap posts the chosen record to the bus; a long press opens an
 * edit-or-delete menu whose dialogs write to the database and reload the list. For registered
 * users, a deletion is also posted to the server.
 */
package com.belrerix.vokacom.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.belrerix.vokacom.R;
import com.belrerix.vokacom.application.GlobalBus;
import com.belrerix.vokacom.db.SQLiteHandler;
import com.belrerix.vokacom.model.EventsBuss;
import com.belrerix.vokacom.util.AsaaseApi;
import com.belrerix.vokacom.util.AsaaseApiResponse;
import com.belrerix.vokacom.util.AsaaseLog;
import com.belrerix.vokacom.util.Const;
import com.belrerix.vokacom.util.Utils;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressBookFragment extends Fragment {


    AsaaseApi apiReq;
    /**
     * Rows as returned by getLocations; loadSavedAddress displays them in a different order, so
     * list positions do not index this list.
     */
    ArrayList<HashMap<String, String>> addressList;
    View RootView;
    ListView addressListView;
    SQLiteHandler DBUtil;


    Bus bus;

    @Override
    public void onStart() {

        super.onStart();
        // Registering here and unregistering in onStop mean getMessage only receives bus messages
        // while the fragment is started.
        GlobalBus.getsBus().register(this);

    }


    @Override
    public void onStop() {
        super.onStop();
        GlobalBus.getsBus().unregister(this);
    }


    public AddressBookFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        RootView = inflater.inflate(R.layout.address_book_layout, container, false);
        apiReq = new AsaaseApi(getActivity());
        DBUtil = new SQLiteHandler(getActivity());
        addressListView = RootView.findViewById(R.id.address_listview);
        return RootView;
    }

    @Subscribe
    public void getMessage(EventsBuss.PostMsgToFragment data) {
        // Any other message text is ignored.
        if (data.getMessage().equals("loadSavedAddress")) {
            loadSavedAddress();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up database changes made while the fragment was paused.
        loadSavedAddress();


    }

    /**
     * Builds a new adapter on each call and reattaches both listeners, so it can be called again
     * after any database change to refresh the view.
     */
    public void loadSavedAddress() {
        addressList = DBUtil.getLocations();

        String[] from = new String[]{"listview_title", "listview_subtitle", "listview_discription", "listview_item_locationtype"};
        int[] to = new int[]{R.id.listview_item_title, R.id.listview_item_subtitle, R.id.listview_item_short_description, R.id.listview_item_locationtype};
        // home and work addresses are listed first, then all others
        List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
        // fillMaps holds the display rows and fillMapsAddressList holds the source record for each
        // one at the same index; both click handlers rely on this pairing to turn a position back
        // into a record. Example: stored [Other A, Home B, Work C] are shown as B, C, A, and
        // position 0 yields B's record.
        List<HashMap<String, String>> fillMapsAddressList = new ArrayList<HashMap<String, String>>();


        for (HashMap<String, String> address : addressList) {
            String locationtype = address.get("locationtype");

            // Home and work rows keep their stored type as the visible type label.
            if (Utils.isHomeOrWorkAddress(locationtype)) {
                HashMap<String, String> map = new HashMap<String, String>();
                // A plus sign in a stored title or street is shown as a space.
                String title = address.get("title").trim().replace("+", " ");
                String inpPlace = address.get("street").trim().replace("+", " ");
                String subtitle = Utils.formatCountryAddress(address.get("address_code"));
                map.put("listview_title", title);
                map.put("listview_subtitle", subtitle);
                map.put("listview_discription", inpPlace);
                map.put("listview_item_locationtype", locationtype);
                fillMaps.add(map);
                fillMapsAddressList.add(address);
            }
        }
        for (HashMap<String, String> address : addressList) {
            String locationtype = address.get("locationtype");

            if (!Utils.isHomeOrWorkAddress(locationtype)){
                HashMap<String, String> map = new HashMap<String, String>();
                String title = address.get("title").trim().replace("+", " ");
                String inpPlace = address.get("street").trim().replace("+", " ");
                String subtitle = Utils.formatCountryAddress(address.get("address_code"));
                map.put("listview_title", title);
                map.put("listview_subtitle", subtitle);
                map.put("listview_discription", inpPlace);
                // Every non-home, non-work row is labelled Other, whatever type it has in the
                // database.
                map.put("listview_item_locationtype", "Other");
                fillMaps.add(map);
                fillMapsAddressList.add(address);
            }
        }

        // Each key in from fills the view ID at the same position in to, inside each
        // address_book_list row.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), fillMaps, R.layout.address_book_list, from, to);
        addressListView.setAdapter(adapter);
        addressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The posted map is the original database record rather than the display map, so
                // receivers get its stored keys such as id and address_code.
                HashMap<String, String> locationDict = fillMapsAddressList.get(position);
                Toast.makeText(getActivity(), getString(R.string.address_detail_loaded), Toast.LENGTH_LONG).show();
                EventsBuss.PopulateLocationFragment vokaPlusserv = new EventsBuss.PopulateLocationFragment(locationDict, "setloadaddress");
                GlobalBus.getsBus().post(vokaPlusserv);

                // address item

                AsaaseLog.write(getContext(), Const.AddressBookItem);

            }
        });
        addressListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                final HashMap<String, String> locationDict = fillMapsAddressList.get(position);
                Log.d("TAG", "onItemLongClick: " + locationDict);

                final String locationtitle = locationDict.get("title");
                final String locationtype = locationDict.get("locationtype");

                String[] options = {getString(R.string.edit_address), getString(R.string.delete_address)};
                // Home and work entries can only be edited, so their menu has just one option, at
                // index 0. The delete branch below is therefore reached only for other types.
                if (Utils.isHomeOrWorkAddress(locationtype)) {
                    //remove delete option
                    List<String> opt = new ArrayList<String>(Arrays.asList(options));
                    opt.remove(1);
                    options = opt.toArray(new String[0]);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.update_address);
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int indx) {
                        if (indx == 0) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.update_address);
                            final LayoutInflater inflater = getLayoutInflater();

                            final View saveLayout = inflater.inflate(R.layout.saveaddressdialog, null);
                            final EditText ed = saveLayout.findViewById(R.id.saveaddresstitle);
                            final RadioGroup radiolocationtype = saveLayout.findViewById(R.id.radiolocationtype);
                            saveLayout.findViewById(R.id.saveaddresslocationtypeholder);
                            // Home and work titles are replaced by the type name on save, so the
                            // title field is hidden for them.
                            if (Utils.isHomeOrWorkAddress(locationtype)) {
                                ed.setVisibility(View.GONE);
                            } else {
                                ed.setVisibility(View.VISIBLE);
                            }
                            ed.setText(locationtitle);
                            builder.setView(saveLayout);

                            // Preselects the radio button for the stored type, ignoring case; any
                            // value other than work or home selects Other.
                            if (locationtype.toLowerCase().equals("work")) {
                                radiolocationtype.check(R.id.radiosaveaddressbusiness);


                            } else if (locationtype.toLowerCase().equals("home")) {
                                radiolocationtype.check(R.id.radiosaveaddresshome);
                            } else {
                                radiolocationtype.check(R.id.radiosaveaddressother);
                            }

                            // Compares the selected button's displayed text with the literal
                            // "Other"; any other label hides the title field.
                            radiolocationtype.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId) {
                                    RadioButton rb = saveLayout.findViewById(checkedId);
                                    String text = rb.getText().toString();
                                    if (text.equals("Other")) {
                                        ed.setVisibility(View.VISIBLE);
                                    } else {
                                        ed.setVisibility(View.GONE);
                                    }
                                }
                            });
                            ed.requestFocus();

                            builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The saved type is the selected button's displayed text, and
                                    // for home or work that text also becomes the title.
                                    int checkButton = radiolocationtype.getCheckedRadioButtonId();
                                    RadioButton radioButton = saveLayout.findViewById(checkButton);
                                    String location_type = radioButton.getText().toString();

                                    String title = ed.getText().toString();
                                    if (Utils.isHomeOrWorkAddress(location_type)) {
                                        title = location_type;
                                    }
                                    // An empty title is refused with a message box, and nothing is
                                    // written.
                                    if (!title.isEmpty()) {
                                        String addressid = locationDict.get("id");
                                        // The duplicate check is by title only, and an entry
                                        // keeping its own title is not its own duplicate.
                                        boolean exist = !title.equals(locationtitle) && DBUtil.hasLocation(title);
                                        if (exist) {
                                            Toast.makeText(getActivity(), title + " Already Exists", Toast.LENGTH_LONG).show();
                                        } else {
                                            // Updates the row by id, then rebuilds the list so the
                                            // new title and type appear.
                                            DBUtil.updateLocation(addressid, title, location_type);

                                            loadSavedAddress();
                                            Toast.makeText(getActivity(), getString(R.string.address_updated_msg), Toast.LENGTH_SHORT).show();

                                        }

                                    } else {
                                        Utils.ShowMsgBox(getActivity(), "Invalid location title", "Enter location title");
                                    }

                                    // Logged whether or not the save went through.
                                    AsaaseLog.write(getContext(), Const.AddressBookBtnEditAddressSave);

                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                    AsaaseLog.write(getContext(), Const.AddressBookBtnEditAddressCancel);
                                }
                            });
                            builder.show();


                            AsaaseLog.write(getContext(), Const.AddressBookEditAddress);
                        } else {


                            // Confirmation dialog; nothing is deleted unless the user presses OK.
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.remove_location)
                                    .setIcon(R.drawable.locationicon)
                                    .setMessage(R.string.prompt_t_remove_address)
                                    .setPositiveButton(R.string.okay_title, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            String addressid = locationDict.get("id");
                                            // The local row is deleted before the server call and
                                            // whatever its outcome; a server error is shown when it
                                            // arrives.
                                            DBUtil.deleteLocation(addressid);
                                            boolean isRegistered = Utils.isUserRegistered(getActivity());
                                            if (isRegistered) {
                                                Map<String, String> params = new HashMap<>();
                                                params.put("Action", "DeleteAddress");
                                                params.put("MSISDN", Utils.getUserTelephone(getActivity()));
                                                // The server receives the phone number and the
                                                // address code without hyphens, so "GA-543-0074" is
                                                // sent as "GA5430074".
                                                params.put("Address", locationDict.get("address_code").replace("-", ""));
                                                // The request is asynchronous, so the list reload
                                                // and the removal toast below run without waiting
                                                // for its result.
                                                apiReq.postEncrypted(params, new AsaaseApiResponse() {
                                                    @Override
                                                    public void onError(boolean status, String message) {
                                                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                                    }

                                                    @Override
                                                    public void onResponse(String response) {
                                                        // A reply is only logged, since the entry is already
                                                        // gone from the local store.
                                                        Log.d("DeleteAddress", "onResponseError: " + response);
                                                    }
                                                });
                                            }

                                            // Rebuilds the list without the deleted row.
                                            loadSavedAddress();
                                            Toast.makeText(getActivity(), getString(R.string.location_remove_msg), Toast.LENGTH_LONG).show();

                                            AsaaseLog.write(getContext(), Const.AddressBookBtnDeleteAddressOkay);
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();

                                            AsaaseLog.write(getContext(), Const.AddressBookBtnDeleteAddressCancel);
                                        }
                                    })
                                    .show();

                            AsaaseLog.write(getContext(), Const.AddressBookDeleteAddress);
                        }
                    }
                });
                // Shows the menu; the option handler above runs when an item is chosen.
                builder.show();

                AsaaseLog.write(getContext(), Const.AddressBookItem);
                // Returning true consumes the long press, so the ordinary item click is not
                // delivered as well.
                return true;
            }
        });
    }
}
