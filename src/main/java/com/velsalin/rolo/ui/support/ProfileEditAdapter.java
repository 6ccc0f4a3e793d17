/*
 * Shows a profile (a Publication) as a RecyclerView of headed sections: name, phones, emails, date
 * of birth, addresses, one section per company, education and websites. In edit mode each value
 * becomes an editable field with a remove button. getItemCount rebuilds the itemTypes list from
 * whichever collections are present, getItemViewType reads it back, and onBindViewHolder hands
 * each position to a bindXSection method that empties the row container and adds one child view
 * per item through a createXView method. Typing writes straight back into the model objects and
 * calls the dialog's onReload. Remove buttons go through onRemoveClicked, which changes the
 * profile's lists and calls notifyDataSetChanged. setProfile must run before the list is shown,
 * because it stamps the numeric keys that phone, email, website and company removal match on.
 */
package com.velsalin.rolo.ui.support;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.ActivityProfileEditDialog;
import com.velsalin.rolo.ui.holders.EducationHolder;
import com.velsalin.rolo.ui.holders.PhoneRegistrationHolder;
import com.velsalin.rolo.ui.holders.TextHeadRowViewHolder;
import com.velsalin.rolo.ui.holders.WorkExperienceHolder;
import com.velsalin.rolo.model.Category;
import com.velsalin.rolo.model.ContactDetail;
import com.velsalin.rolo.model.ContactEntry;
import com.velsalin.rolo.model.ContactRecord;
import com.velsalin.rolo.model.Identifier;
import com.velsalin.rolo.model.Publication;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Iterator;

public class ProfileEditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The model being shown and edited. Edits change its objects in place, so the caller sees the
     * changes through its own reference without any copy being returned.
     */
    private Publication profile;
    /**
     * Row view types in display order. getItemCount rebuilds this list on each call, and
     * getItemViewType indexes into it, so the two stay in step only if getItemCount runs first.
     */
    private ArrayList<Integer> itemTypes = new ArrayList<>();
    /**
     * Optional host. When it is non-null, onReload is called after every text change and at the
     * start of every remove; bindWebsiteSection also reads it to pick a header.
     */
    ActivityProfileEditDialog dialog;

    /**
     * These ids serve both as RecyclerView view types and as the field id passed to bindFieldView,
     * so the same constant selects the header, the hint, the input type, the setter and the remove
     * action.
     */
    private final int nameRow = 110;
    private final int phoneRow = 111;
    private final int emailRow = 112;
    private final int dobRow = 113;
    private final int educationRow = 115;
    private final int websiteRow = 117;
    private final int addressRow = 118;

    /**
     * Company sections use view types 200 + index. isCompanyRow accepts 200..299, so only company
     * indices 0 through 99 map to a recognised row.
     */
    private final int companyRowStart = 200;
    private final int companyRowEnd = 299;

    /**
     * Field ids for the two inputs inside a company view. They are never used as view types; they
     * only select the setter, hint and remove action.
     */
    private final int companyNameRow = 500;
    private final int jobTitleRow = 501;

    /**
     * Read only while child views are built, so a change affects rows bound after it, not rows
     * already on screen.
     */
    private boolean editMode = false;

    public ProfileEditAdapter(ActivityProfileEditDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Builds one address line from the record's full name. In edit mode it wires the field to
     * addressRow so typing and remove act on this exact record object. The view is inflated with a
     * null parent, so the layout root's XML layout params are not applied.
     */
    private View createAddressView(ContactRecord address, Context context, boolean isLastItem) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View addressView = inflater.inflate(R.layout.profile_edit_field, null);
        PhoneRegistrationHolder holder = new PhoneRegistrationHolder(addressView);
        holder.registerNumberField.setText(address.getFullName());
        if (isLastItem) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        holder.verificationButton.setVisibility(View.GONE);

        // setText runs before bindFieldView attaches the TextWatcher, so loading the initial text
        // does not write back into the model or trigger onReload.
        if (editMode) {
            holder.setCloseVisible(true);
            bindFieldView(holder.registerNumberField, addressRow, address, holder.closeButton);
        }

        return addressView;
    }

    /**
     * Builds the two-field company block. The first name holds the company name and the last name
     * holds the job title. Outside edit mode an empty field is hidden along with its divider. In
     * edit mode both fields stay present and editable.
     */
    private View createCompanyView(ContactDetail companyDetail, boolean isLassItem, Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View companyRootView = inflater.inflate(R.layout.profile_update_company, null);
        WorkExperienceHolder holder = new WorkExperienceHolder(companyRootView);
        // When the value is empty in edit mode, neither branch runs, so the field keeps the
        // visibility set by the inflated layout and can be filled in.
        if (!Utilities.isEmpty2(companyDetail.getFirstName())) {
            holder.companyNameField.setVisibility(View.VISIBLE);
            holder.companyNameField.setText(companyDetail.getFirstName());

        } else if (!editMode) {
            holder.companyNameField.setVisibility(View.GONE);
            holder.intermediateDivider.setVisibility(View.GONE);
        }

        // Both company fields share the same ContactDetail as extras. The separate companyNameRow
        // and jobTitleRow ids decide whether the first name or the last name is written or
        // cleared.
        if (editMode) {
            holder.setCompanyCloseVisible(true);
            bindFieldView(holder.companyNameField, companyNameRow, companyDetail, holder.companyCloseButton);
        }

        // Same rule as the company name: outside edit mode an empty job title hides its field and
        // jobDivider.
        if (!Utilities.isEmpty2(companyDetail.getLastName())) {
            holder.companyPositionField.setVisibility(View.VISIBLE);
            holder.companyPositionField.setText(companyDetail.getLastName());
        } else if (!editMode) {
            holder.companyPositionField.setVisibility(View.GONE);
            holder.jobDivider.setVisibility(View.GONE);
        }

        if (editMode) {
            holder.setJobCloseVisible(true);
            bindFieldView(holder.companyPositionField, jobTitleRow, companyDetail, holder.jobCloseButton);
        }
        return companyRootView;
    }

    /**
     * One education entry, shown and edited through the Identifier's isbn value. The divider is
     * always visible, whatever isLastItem says.
     */
    private View createEducationView(Identifier education, boolean isLastItem, Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View educationRootView = inflater.inflate(R.layout.profile_update_education, null);
        EducationHolder holder = new EducationHolder(educationRootView);
        holder.institutionField.setText(education.getIsbn());
        holder.divider.setVisibility(View.VISIBLE);

        if (editMode) {
            holder.setCloseVisible(true);
            bindFieldView(holder.institutionField, educationRow, education, holder.closeButton);
        }
        return educationRootView;
    }

    /**
     * One email line, taken from the Category's title. It uses the shared single-field layout with
     * its verification button hidden.
     */
    private View createEmailView(Category email, boolean isLastItem, Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View emailRootView = inflater.inflate(R.layout.profile_edit_field, null);
        PhoneRegistrationHolder holder = new PhoneRegistrationHolder(emailRootView);
        holder.registerNumberField.setText(email.getTitle());
        if (isLastItem) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        holder.verificationButton.setVisibility(View.GONE);

        if (editMode) {
            holder.setCloseVisible(true);
            bindFieldView(holder.registerNumberField, emailRow, email, holder.closeButton);
        }

        return emailRootView;
    }

    /**
     * One phone line, taken from the Section's identifier. Its field id is phoneRow, so
     * bindEditField gives it a phone input type instead of plain text.
     */
    private View createPhoneView(Section phone, boolean isLastItem, Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View phoneRootView = inflater.inflate(R.layout.profile_edit_field, null);
        PhoneRegistrationHolder holder = new PhoneRegistrationHolder(phoneRootView);
        holder.registerNumberField.setText(phone.getIdentifier());
        if (isLastItem) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        holder.verificationButton.setVisibility(View.GONE);

        if (editMode) {
            holder.setCloseVisible(true);
            bindFieldView(holder.registerNumberField, phoneRow, phone, holder.closeButton);
        }


        return phoneRootView;
    }

    /**
     * One website line, taken from the ContactEntry's detail. Remove matches it by its index
     * value, which setProfile stamps.
     */
    private View createWebsiteView(ContactEntry website, Context context, boolean isLastItem) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View websiteRootView = inflater.inflate(R.layout.profile_edit_field, null);
        PhoneRegistrationHolder holder = new PhoneRegistrationHolder(websiteRootView);
        holder.registerNumberField.setText(website.getDetail());
        if (isLastItem) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        holder.verificationButton.setVisibility(View.GONE);

        if (editMode) {
            holder.setCloseVisible(true);
            bindFieldView(holder.registerNumberField, websiteRow, website, holder.closeButton);
        }
        return websiteRootView;
    }

    /**
     * Shared builder for single-string rows. Both the name and the date of birth use it, and the
     * dobRow parameter hides the field of the same name, so the caller picks which field id the
     * view is wired to.
     */
    private View createDateOfBirthView(String dobString, Context context, int dobRow) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dobRootView = inflater.inflate(R.layout.profile_edit_field, null);
        PhoneRegistrationHolder holder = new PhoneRegistrationHolder(dobRootView);
        holder.registerNumberField.setText(dobString);
        // This date-of-birth hint only lasts outside edit mode. In edit mode bindEditField
        // replaces it with getFieldHint(fieldId), so the name row then shows the name hint.
        holder.registerNumberField.setHint(ApplicationNekt.getAppContext().getString(R.string.dateOfBirth));
        holder.verificationButton.setVisibility(View.GONE);
        holder.divider.setVisibility(View.VISIBLE);
        if (editMode) {
            holder.setCloseVisible(true);
            bindFieldView(holder.registerNumberField, dobRow, dobString, holder.closeButton);
        }

        return dobRootView;

    }


    /**
     * Handles a remove button. It calls dialog.onReload first, then branches on the field id to
     * change the model; every branch ends with notifyDataSetChanged inside its helper, which
     * rebuilds all sections. The instanceof checks make a mismatched extras object a no-op for
     * those rows.
     */
    private void onRemoveClicked(int fieldRow, final Object extras) {
        if (dialog != null) {
            dialog.onReload();
        }
        switch (fieldRow) {
            case nameRow:
                Utilities.log(5, "Dialog: Remove name Clicked...");
                clearName((String) extras);
                break;

            case addressRow:
                Utilities.log(5, "Dialog: Remove Address clicked..");
                if (extras instanceof ContactRecord) {
                    removeAddress((ContactRecord) extras);
                }
                break;

            case phoneRow:
                Utilities.log(5, "Dialog: Remove phone number clicked..");
                if (extras instanceof Section) {
                    removePhone((Section) extras);
                }
                break;

            case emailRow:
                Utilities.log(5, "Dialog: Remove Email clicked..");
                if (extras instanceof Category) {
                    removeEmail((Category) extras);
                }
                break;

            case websiteRow:
                Utilities.log(5, "Dialog: Remove Website clicked..");
                if (extras instanceof ContactEntry) {
                    removeWebsite((ContactEntry) extras);
                }
                break;

            // This branch casts extras to Identifier before the instanceof check, so any other
            // type raises ClassCastException here rather than being skipped.
            case educationRow:
                Identifier education = (Identifier) extras;
                Utilities.log(5, "Dialog: Remove Education clicked.. " + education.getLength());
                if (extras instanceof Identifier) {
                    removeEducation((Identifier) extras);
                }
                break;

            case companyNameRow:
                Utilities.log(5, "Dialog: Remove Company Name clicked..");
                if (extras instanceof ContactDetail) {
                    clearCompanyField(companyNameRow, (ContactDetail) extras);
                }
                break;

            case jobTitleRow:
                Utilities.log(5, "Dialog: Remove Job title clicked...");
                if (extras instanceof ContactDetail) {
                    clearCompanyField(jobTitleRow, (ContactDetail) extras);
                }
                break;

            // For name and date of birth the extras are the string shown when the view was built.
            // The clear helpers ignore it and reset the profile field directly.
            case dobRow:
                Utilities.log(5, "Remove Date of birth Clicked...");
                String dobString = (String) extras;
                clearDateOfBirth(dobString);
                break;
        }
    }

    /**
     * Sets the author to an empty string instead of null, so getItemCount still includes the
     * date-of-birth row and it reappears as an empty editable field.
     */
    private void clearDateOfBirth(String dobString) {
        if (profile != null) {
            profile.setAuthor("");
        }
        notifyDataSetChanged();
    }

    /**
     * Finds the company by its modifiedTime key, which setProfile assigned, then blanks either the
     * first name (company) or the last name (job title) on the passed object. The entry is never
     * removed from the list, so its section stays.
     */
    private void clearCompanyField(int fieldRow, ContactDetail contactDetail) {
        ArrayList<ContactDetail> organizations = profile.getAnnotations();
        for (ContactDetail organization : organizations) {
            // If no list entry has a matching key, nothing is cleared, but the list is still
            // refreshed.
            if (organization.getModifiedTime() == contactDetail.getModifiedTime()) {
                if (fieldRow == companyNameRow) {
                    contactDetail.setFirstName("");
                } else if (fieldRow == jobTitleRow) {
                    contactDetail.setLastName("");
                }
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Makes a field editable, attaches its model-writing watcher, and ties the close container's
     * click to onRemoveClicked with the same field id and model object. Each call creates fresh
     * listeners for a freshly inflated view.
     */
    private void bindFieldView(EditText editField, final int fieldRow, final Object extras, final RelativeLayout closeContainer) {
        editField.setEnabled(true);
        bindEditField(editField, fieldRow, extras);
        editField.setFocusableInTouchMode(true);
        editField.setLongClickable(true);
        // Captures fieldRow and extras for the lifetime of this view, so a later tap removes
        // exactly the object the view was built from, even if the list changed since.
        closeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRemoveClicked(fieldRow, extras);
            }
        });
    }

    /**
     * Sets the keyboard type and hint, then attaches a TextWatcher that copies every edit into the
     * model object the field was built from.
     */
    private void bindEditField(final EditText editText, final int fieldId, final Object obj) {
        // Only phone fields get the phone keypad. Every other field, including date of birth, is
        // plain text with suggestions turned off.
        if (fieldId == phoneRow) {
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        editText.setHint(getFieldHint(fieldId));
        // Only afterTextChanged does work; the other two callbacks are empty.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Writes the whole current text on each change rather than a diff. It does not call
            // notifyDataSetChanged, so the views are not rebuilt, and focus is kept, while the
            // user types.
            @Override
            public void afterTextChanged(Editable s) {
                String editTextString = editText.getText().toString();
                if (fieldId == nameRow) {
                    setProfileName(editTextString);
                } else if (fieldId == phoneRow) {
                    setPhoneText(editTextString, (Section) obj);
                } else if (fieldId == emailRow) {
                    setEmailText(editTextString, (Category) obj);
                } else if (fieldId == dobRow) {
                    setDateOfBirth(editTextString);
                } else if (fieldId == addressRow) {
                    setAddressText(editTextString, (ContactRecord) obj);
                } else if (fieldId == educationRow) {
                    setEducationText(editTextString, (Identifier) obj);
                } else if (fieldId == websiteRow) {
                    setWebsiteText(editTextString, (ContactEntry) obj);
                } else if (fieldId == companyNameRow) {
                    setCompanyText(editTextString, (ContactDetail) obj);
                } else if (fieldId == jobTitleRow) {
                    setJobTitleText(editTextString, (ContactDetail) obj);
                }
                // The host is told after every keystroke, once the model already holds the new
                // value.
                if(dialog != null) {
                    dialog.onReload();
                }
            }
        });
    }

    /**
     * Deletes the matching address, found by object identity. If it is the only one, its last and
     * fallback names are blanked instead, so the address section always keeps at least one
     * editable entry. For example, with two addresses, tapping remove on either one removes it;
     * with one address left, its text is cleared.
     */
    private void removeAddress(ContactRecord contactRecord) {
        boolean lastItem = false;
        // The size is read before iterating. The Iterator's remove is used so the list can be
        // changed safely during the loop.
        if (profile.getImages().size() == 1) {
            lastItem = true;
        }
        Iterator<ContactRecord> itr = profile.getImages().iterator();
        while (itr.hasNext()) {
            ContactRecord record = itr.next();
            // Reference comparison: the record must be the very object captured by the close
            // button's listener.
            if (contactRecord == record) {
                if (lastItem) {
                    record.setLastName("");
                    record.setFallbackName("");
                } else {
                    itr.remove();
                }
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Same keep-the-last-one rule as removeAddress, matched by reference. When only one entry is
     * left, just its isbn is cleared.
     */
    private void removeEducation(Identifier identifier) {
        boolean lastItem = false;
        if (profile.getIdentifiers().size() == 1) {
            lastItem = true;
        }
        Iterator<Identifier> itr = profile.getIdentifiers().iterator();
        while (itr.hasNext()) {
            Identifier searchIndentifier = itr.next();
            if (identifier == searchIndentifier) {
                if (lastItem) {
                    searchIndentifier.setIsbn("");
                } else {
                    itr.remove();
                }
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Matches by the index value setProfile stamped, not by reference. If only one website exists,
     * its detail is blanked instead of the entry being removed.
     */
    private void removeWebsite(ContactEntry contactEntry) {
        boolean lastItem = false;
        if (profile.getTags().size() == 1) {
            lastItem = true;
        }
        Iterator<ContactEntry> itr = profile.getTags().iterator();
        while (itr.hasNext()) {
            ContactEntry website = itr.next();
            // If two entries shared an index, the first one in list order would be the one
            // affected.
            if (contactEntry.getIndex() == website.getIndex()) {
                if (lastItem) {
                    website.setDetail("");
                } else {
                    itr.remove();
                }
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Matches by the level value stamped in setProfile. The last remaining email is blanked rather
     * than removed.
     */
    private void removeEmail(Category category) {
        boolean lastItem = false;
        if (profile.getCategories().size() == 1) {
            lastItem = true;
        }
        Iterator<Category> itr = profile.getCategories().iterator();
        while (itr.hasNext()) {
            Category email = itr.next();
            if (category.getLevel() == email.getLevel()) {
                if (lastItem) {
                    email.setTitle("");
                } else {
                    itr.remove();
                }
                break;
            }
        }
        notifyDataSetChanged();

    }

    /**
     * Matches by offset, stamped in setProfile. The last remaining phone only has its identifier
     * cleared.
     */
    private void removePhone(Section section) {
        boolean lastItem = false;
        if (profile.getSections().size() == 1) {
            lastItem = true;
        }
        Iterator<Section> itr = profile.getSections().iterator();
        while (itr.hasNext()) {
            Section phone = itr.next();
            if (section.getOffset() == phone.getOffset()) {
                if (lastItem) {
                    phone.setIdentifier("");
                } else {
                    itr.remove();
                }
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Sets the path to an empty string rather than null, so the name row stays in getItemCount and
     * shows as an empty field.
     */
    private void clearName(String name) {
        if (profile != null) {
            profile.setPath("");
        }
        notifyDataSetChanged();
    }

    /**
     * Fills the phone section. Its content depends on a stored onboarding flag as well as on the
     * profile.
     */
    private void bindPhoneSection(TextHeadRowViewHolder viewHolder) {
        viewHolder.textHead.setText(ApplicationNekt.getAppContext().getString(R.string.phone));
        viewHolder.rowContainer.removeAllViews();
        // While phone verification is not marked done, the section shows one temporary Section
        // holding the stored user number instead of the profile's phones. Edits and removes then
        // act on that temporary object, and the removePhone match on its default offset only
        // affects a profile phone with the same offset.
        if (!AppPreferences.getBoolean3("OnBoardingPhoneVerificationStatus")) {
            Section nektSection = new Section();
            nektSection.setIdentifier(AppPreferences.getString2("USER_PHONE_NUMBER"));
            View nektPhoneNumberView = createPhoneView(nektSection, true, viewHolder.rowContainer.getContext());
            viewHolder.rowContainer.addView(nektPhoneNumberView);
        } else if (profile.getSections() != null && profile.getSections().size() > 0) {
            int count = 0;
            for (Section section : profile.getSections()) {
                boolean isLastItem = false;
                if (count == profile.getSections().size() - 1) {
                    isLastItem = true;
                }
                count++;
                View phoneView = createPhoneView(section, isLastItem, viewHolder.rowContainer.getContext());
                viewHolder.rowContainer.addView(phoneView);
            }
        }
    }

    /**
     * Used by the name row. It stores the name in the profile's path.
     */
    private void setProfileName(String editTextString) {
        if (profile != null) {
            profile.setPath(editTextString);
        }
    }
    /**
     * The same text goes into both the fallback name and the last name, which are the two fields
     * removeAddress clears.
     */
    private void setAddressText(String editTextString, ContactRecord contactRecord) {
        if (contactRecord != null) {
            contactRecord.setFallbackName(editTextString);
            contactRecord.setLastName(editTextString);
        }
    }

    private void setCompanyText(String editTextString, ContactDetail contactDetail) {
        if (contactDetail != null) {
            contactDetail.setFirstName(editTextString);
        }
    }

    private void setEducationText(String editTextString, Identifier identifier) {
        if (identifier != null) {
            identifier.setIsbn(editTextString);
        }
    }

    private void setEmailText(String editTextString, Category category) {
        if (category != null) {
            category.setTitle(editTextString);
        }
    }

    private void setPhoneText(String editTextString, Section section) {
        if (section != null) {
            section.setIdentifier(editTextString);
        }

    }

    private void setWebsiteText(String editTextString, ContactEntry contactEntry) {
        if (contactEntry != null) {
            contactEntry.setDetail(editTextString);
        }
    }

    /**
     * Binds one company, chosen by subtracting companyRowStart from the view type. For example,
     * view type 202 gives index 2 and the header reads as the company string followed by " 3".
     */
    private void bindCompanySection(TextHeadRowViewHolder viewHolder, int fieldRow) {
        boolean showNumbering = false;
        if (profile.getAnnotations().size() > 0) {
            showNumbering = true;
        }

        // The literal 200 here equals companyRowStart; the two must stay in step with the types
        // added in getItemCount.
        int position = fieldRow - 200;
        String companyHeader = ApplicationNekt.getAppContext().getString(R.string.company);
        if (showNumbering) {
            companyHeader += " " + (position + 1);
        }
        viewHolder.textHead.setText(companyHeader);

        viewHolder.rowContainer.removeAllViews();
        // get(position) relies on the view type list having been built from this same annotations
        // list; a shorter list would throw IndexOutOfBoundsException.
        if (profile.getAnnotations() != null && profile.getAnnotations().size() > 0) {
                ContactDetail companyDetail = profile.getAnnotations().get(position);
                boolean isLastItem = false;
                View workExperienceView = createCompanyView(companyDetail, isLastItem, viewHolder.rowContainer.getContext());
                viewHolder.rowContainer.addView(workExperienceView);
        }
    }

    /**
     * The name is built with the single-string builder, passing nameRow, so edits go to
     * setProfileName and remove goes to clearName.
     */
    private void bindNameSection(TextHeadRowViewHolder viewHolder) {
        viewHolder.textHead.setText(ApplicationNekt.getAppContext().getString(R.string.name));
        viewHolder.rowContainer.removeAllViews();
        View dobView = createDateOfBirthView(profile.getPath(), viewHolder.rowContainer.getContext(), nameRow);
        viewHolder.rowContainer.addView(dobView);
    }

    private void setJobTitleText(String editTextString, ContactDetail contactDetail) {
        if(contactDetail != null) {
            contactDetail.setLastName(editTextString);
        }
    }

    private void bindAddressSection(TextHeadRowViewHolder viewHolder) {
        viewHolder.textHead.setText(ApplicationNekt.getAppContext().getString(R.string.address));
        viewHolder.rowContainer.removeAllViews();
        if (profile.getImages() != null && profile.getImages().size()>0) {
            int count = 0;
            for (ContactRecord contactRecord : profile.getImages()) {
                boolean isLastItem = false;
                if (count == profile.getImages().size() - 1) {
                    isLastItem = true;
                }
                count++;

                View addressView = createAddressView(contactRecord, viewHolder.rowContainer.getContext(), isLastItem);
                viewHolder.rowContainer.addView(addressView);
            }
        }
    }

    private void bindEducationSection(TextHeadRowViewHolder viewHolder) {
        viewHolder.textHead.setText(ApplicationNekt.getAppContext().getString(R.string.education));
        viewHolder.rowContainer.removeAllViews();
        if(profile.getIdentifiers() != null && profile.getIdentifiers().size() > 0) {
            int count = 0;
            for (Identifier education : profile.getIdentifiers()) {
                boolean isLastItem = false;
                if (count == profile.getIdentifiers().size() - 1) {
                    isLastItem = true;
                }
                count++;

                View educationView = createEducationView(education, isLastItem, viewHolder.rowContainer.getContext());
                viewHolder.rowContainer.addView(educationView);
            }
        }
    }

    private void bindEmailSection(TextHeadRowViewHolder viewHolder) {
        viewHolder.textHead.setText(ApplicationNekt.getAppContext().getString(R.string.email));
        viewHolder.rowContainer.removeAllViews();
        if (profile.getCategories() != null && profile.getCategories().size()>0) {
            int count = 0;
            for (Category category : profile.getCategories()) {
                boolean isLastItem = false;
                if (count == profile.getCategories().size() - 1) {
                    isLastItem = true;
                }
                count++;
                View emailView = createEmailView(category, isLastItem, viewHolder.rowContainer.getContext());
                viewHolder.rowContainer.addView(emailView);
            }
        }

    }

    /**
     * Reads the date of birth from the profile's author field and wires it to dobRow.
     */
    private void bindDobSection(TextHeadRowViewHolder viewHolder) {
        viewHolder.textHead.setText(ApplicationNekt.getAppContext().getString(R.string.dateOfBirth));
        viewHolder.rowContainer.removeAllViews();
        View dobView = createDateOfBirthView(profile.getAuthor(), viewHolder.rowContainer.getContext(), dobRow);
        viewHolder.rowContainer.addView(dobView);
    }

    private void setDateOfBirth(String editTextString) {
        if(profile != null) {
            profile.setAuthor(editTextString);
        }
    }

    /**
     * The header depends on what the host reports. 1003 gives the website title and 1004 gives the
     * Twitter URL title. Any other value leaves textHead with whatever text the holder already
     * had.
     */
    private void bindWebsiteSection(TextHeadRowViewHolder viewHolder) {
        if (dialog != null) {
            if (dialog.isInstallIdPopupShown() == 1003) { // its website
                viewHolder.textHead.setText(ApplicationNekt.getAppContext().getString(R.string.website));
            } else if (dialog.isInstallIdPopupShown() == 1004) { // its twitter url
                viewHolder.textHead.setText(ApplicationNekt.getAppContext().getString(R.string.profile_import_section_twitter_url));
            }
        } else {
            viewHolder.textHead.setText(ApplicationNekt.getAppContext().getString(R.string.website));
        }

        // getItemCount adds this row whenever tags is non-null, so an empty list yields a header
        // with no fields.
        viewHolder.rowContainer.removeAllViews();
        if (profile.getTags() != null && profile.getTags().size() > 0) {
            int count = 0;
            for (ContactEntry detail : profile.getTags()) {
                boolean isLastItem = false;
                if (count == profile.getTags().size() - 1) {
                    isLastItem = true;
                }
                count++;
                View websiteView = createWebsiteView(detail, viewHolder.rowContainer.getContext(), isLastItem);
                viewHolder.rowContainer.addView(websiteView);
            }
        }
    }

    /**
     * Maps a field id to its hint string. Any id not listed, including company view types, falls
     * back to the name hint.
     */
    private String getFieldHint(int fieldRow) {
        int stringId = R.string.name;
        switch (fieldRow) {
            case nameRow:
                stringId = R.string.name;
                break;
            case emailRow:
                stringId = R.string.email;
                break;
            case phoneRow:
                stringId = R.string.phone;
                break;
            case addressRow:
                stringId = R.string.address;
                break;
            case websiteRow:
                stringId = R.string.website;
                break;
            case companyNameRow:
                stringId = R.string.company;
                break;
            case jobTitleRow:
                stringId = R.string.edit_profile_text_hint_job_title;
                break;
            case dobRow:
                stringId = R.string.edit_profile_text_hint_dob;
                break;
            case educationRow:
                stringId = R.string.education;
                break;
        }
        return ApplicationNekt.getAppContext().getString(stringId);
    }

    /**
     * Must be called before the adapter is shown: it dereferences the profile without a null
     * check, and the remove methods match on the keys stamped here.
     */
    public void setProfile(Publication profile) {
        this.profile = profile;
        // Give every item a time-based id so the remove buttons can find it again
        int count = 0;
        if (this.profile.getSections() != null && this.profile.getSections().size() > 0) {
            for (Section phone : this.profile.getSections()) {
                // Phone offsets add count before the int cast while the other lists cast first,
                // but both give consecutive values within one call. The cast keeps only the low 32
                // bits of the millisecond clock, so the value can be negative. Education
                // timestamps are stamped but removeEducation matches by reference.
                phone.setOffset((int) (System.currentTimeMillis() + count));
                count++;
            }
        }

        count = 0;
        if (this.profile.getCategories() != null && this.profile.getCategories().size() > 0) {
            for (Category email : this.profile.getCategories()) {
                email.setLevel((int)System.currentTimeMillis() + count);
                count++;
            }
        }

        count = 0;
        if(this.profile.getIdentifiers() != null && this.profile.getIdentifiers().size() > 0) {
            for(Identifier certificate : this.profile.getIdentifiers()) {
                certificate.setTimestamp((int)System.currentTimeMillis() + count);
                count++;
            }
        }

        count = 0;
        if (this.profile.getAnnotations() != null && this.profile.getAnnotations().size() > 0) {
            for (ContactDetail work : this.profile.getAnnotations()) {
                work.setModifiedTime((int) System.currentTimeMillis() + count);
                count++;
            }
        }

        count = 0;
        if (this.profile.getTags() != null && this.profile.getTags().size() > 0) {
            for (ContactEntry socialId : this.profile.getTags()) {
                socialId.setIndex((int)System.currentTimeMillis()+count);
                count++;
            }
        }
    }

    public void setEditMode(boolean enable) {
        editMode = enable;
    }

    /**
     * Rebuilds itemTypes on every call, in a fixed order: name, phone, email, date of birth,
     * address, one row per company, education, website. For example, a profile with a name, two
     * phones, no email, a null author, non-null images, three companies, no education and null
     * tags gives the types 110, 111, 118, 200, 201, 202 and a count of 6.
     */
    @Override
    public int getItemCount() {
        if (profile != null) {
            itemTypes.clear();
            int count = 0;
            // Name, date of birth, address and website rows are kept when the value or list is
            // non-null even if it is empty. Phone, email, company and education rows need at least
            // one item.
            if (profile.getPath() != null) {
                count++;
                itemTypes.add(nameRow);
            }
            if (profile.getSections() != null && profile.getSections().size() > 0) {
                count++;
                itemTypes.add(phoneRow);
            }

            if (profile.getCategories() != null && profile.getCategories().size() > 0) {
                count++;
                itemTypes.add(emailRow);
            }

            if (profile.getAuthor() != null) {
                count++;
                itemTypes.add(dobRow);
            }

            if (profile.getImages() != null) {
                count++;
                itemTypes.add(addressRow);
            }

            // Each company adds its own row, unlike the other lists, which share one sectioned
            // row.
            if (profile.getAnnotations() != null && profile.getAnnotations().size() > 0) {
                count += profile.getAnnotations().size();
                for (int i = 0; i < profile.getAnnotations().size(); i++) {
                    itemTypes.add(companyRowStart + i);
                }
            }

            if (profile.getIdentifiers() != null && profile.getIdentifiers().size() > 0) {
                count++;
                itemTypes.add(educationRow);
            }

            if (profile.getTags() != null) {
                count++;
                itemTypes.add(websiteRow);
            }
            return count;
        }
        return 0;
    }

    /**
     * Returns 0 before getItemCount has filled the list. Type 0 matches no case in
     * onCreateViewHolder, which then returns null.
     */
    @Override
    public int getItemViewType(int position) {
        if (itemTypes.size()>0) {
            return itemTypes.get(position);
        }
        return 0;
    }


    /**
     * Dispatches on the view type. The named sections have fixed constants; anything else is
     * checked against the company range before casting.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        switch(viewType) {
            case nameRow:
                bindNameSection((TextHeadRowViewHolder) holder);
                break;

            case phoneRow:
                bindPhoneSection((TextHeadRowViewHolder) holder);
                break;

            case emailRow:
                bindEmailSection((TextHeadRowViewHolder) holder);
                break;

            case dobRow:
                bindDobSection((TextHeadRowViewHolder) holder);
                break;

            case addressRow:
                bindAddressSection((TextHeadRowViewHolder) holder);
                break;

            case educationRow:
                bindEducationSection((TextHeadRowViewHolder) holder);
                break;

            case websiteRow:
                bindWebsiteSection((TextHeadRowViewHolder) holder);
                break;

            // Types outside both the named constants and 200..299 are left unbound.
            default:
                if(isCompanyRow(viewType)) {
                    bindCompanySection((TextHeadRowViewHolder) holder, viewType);
                }
                break;

        }
    }

    /**
     * Inclusive on both ends, so a view type of 299 is the last one treated as a company.
     */
    private boolean isCompanyRow(int viewType) {
        return viewType >= companyRowStart && viewType <= companyRowEnd;
    }

    /**
     * Every recognised type, company or not, uses the same container layout and holder; only
     * binding differs.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        switch(viewType) {
            case nameRow:
            case phoneRow:
            case emailRow:
            case addressRow:
            case educationRow:
            case dobRow:
            case websiteRow:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.profile_edit_multi_field_container, null);
                return new TextHeadRowViewHolder(itemView);

            default:
                if(isCompanyRow(viewType)) {
                    itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.profile_edit_multi_field_container, null);
                    return new TextHeadRowViewHolder(itemView);
                }

        }
        // Reached for type 0 and for any type outside the named constants and the company range.
        return null;
    }
}
