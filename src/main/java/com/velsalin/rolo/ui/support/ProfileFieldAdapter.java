/*
 * Backs a RecyclerView that edits a ParsedProfileInfo in place. getItemCount rebuilds viewTypes
 * with one code per visible row, in a fixed order: name, phone, email, birth date, address, one
 * row per company, education, website, and a final add-fields row while any section is absent.
 * onCreateViewHolder and onBindViewHolder dispatch on those codes, and every bind inflates fresh
 * field views whose text watchers write edits straight into the model entries. Remove buttons
 * clear or drop entries, and keyed ones are copied into deletedInfo. Add actions append an entry
 * with a time-based temporary id, rebuild viewTypes, ask the activity to scroll, and set
 * focusItemId so the new field takes focus on the next full rebind.
 */
package com.velsalin.rolo.ui.support;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.contacts2.ProfileDbManager;
import com.velsalin.rolo.model.Attribute;
import com.velsalin.rolo.model.Category;
import com.velsalin.rolo.model.ContactDetail;
import com.velsalin.rolo.model.ContactEntry;
import com.velsalin.rolo.model.ContactRecord;
import com.velsalin.rolo.model.Identifier;
import com.velsalin.rolo.model.ParsedProfileInfo;
import com.velsalin.rolo.model.PrimaryContact;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.model.Summary;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.ActivityEditProfile;
import com.velsalin.rolo.ui.holders.AddFieldsHolder;
import com.velsalin.rolo.ui.holders.AddMoreRowViewHolder;
import com.velsalin.rolo.ui.holders.CompanyJobViewHolder;
import com.velsalin.rolo.ui.holders.EditFieldHolder;
import com.velsalin.rolo.ui.holders.TextHeadRowViewHolder;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Nothing is shown until setProfileInfo supplies a model, because getItemCount returns 0 while
 * profileInfo is null. Bind paths dereference profileInfo without checks because they only run for
 * rows that a count produced.
 */
public class ProfileFieldAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The model being edited. Its lists and entries are mutated directly by the watchers and
     * remove methods, so getProfileInfo returns the edited state rather than a copy made here.
     */
    private ParsedProfileInfo profileInfo;

    /**
     * Row type code for each adapter position: position i shows the section whose code is
     * viewTypes.get(i). The list is cleared and refilled on every getItemCount call, so readers
     * see the model as of the last count.
     */
    private ArrayList<Integer> viewTypes = new ArrayList<>();

    /**
     * Row codes and field codes. They must stay distinct, and no code outside companies may fall
     * in 200..299, because isCompanyType treats that whole range as company rows.
     */
    private final int nameType = 112;
    private final int phoneType = 114;
    private final int emailType = 115;
    // Company rows use one view type per entry, from companyType up to educationHeaderType
    private final int companyType = 200;
    private final int educationHeaderType = 299;
    /**
     * Education rows use the single code 300 even when several events exist, because all events
     * share one row.
     */
    private final int educationType = 300;
    private final int birthDateType = 118;
    private final int websiteType = 119;
    private final int addressType = 120;
    /**
     * Code for the trailing add-fields row, appended last by getItemCount whenever hasMissingType
     * reports a section missing.
     */
    private final int addMoreType = 130;
    /**
     * These two codes tag the two fields inside a company row for hints, watchers and removal.
     * They never enter viewTypes.
     */
    private final int companyNameType = 500;
    private final int jobTitleType = 501;

    /**
     * Set by notifyActivityChanged on edits and removals, and never reset in this class, including
     * when setProfileInfo swaps the model.
     */
    private boolean changed = false;
    /**
     * Receives scroll, refresh and reload calls. Several paths check it for null, but
     * showAddFieldMenu and addPhone pass it to popup and dialog code directly.
     */
    private ActivityEditProfile activity = null;
    /**
     * Type codes that line up with the labels of the popup last built by showAddFieldMenu, in the
     * same order, so a clicked row position indexes straight into this list.
     */
    ArrayList<Integer> addableTypes = new ArrayList<>();
    /**
     * Temporary id of the entry just added, or -1 when none. restoreFocus compares each row's id
     * with it during the next bind and resets it after the first match.
     */
    long focusItemId = -1;


    /**
     * Accumulates keyed entries removed during editing, each marked with status 3, so the caller
     * can report deletions separately from the remaining profile.
     */
    private ParsedProfileInfo deletedInfo = new ParsedProfileInfo();

    /**
     * Only the activity is stored here. The model arrives later through setProfileInfo.
     */
    public ProfileFieldAdapter(ActivityEditProfile context) {
        activity = context;

    }

    /**
     * Turns a field read-only: disabled, not focusable by touch, no long-press menu, and text
     * drawn in the hint colour so it looks greyed. The primary phone and email rows use this.
     */
    private void lockField(final EditText editField) {
        editField.setEnabled(false);
        editField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editField.setFocusableInTouchMode(false);
        editField.setLongClickable(false);
        editField.setTextColor(editField.getCurrentHintTextColor());

    }

    /**
     * Sets the keyboard and hint for a field and attaches a watcher that forwards every edit to
     * the update method for the given type, casting target to that type's model class. A target of
     * the wrong class would throw on the first change. Rows are inflated anew on each bind, so
     * each EditText gets exactly one watcher.
     */
    private void bindTextWatcher(final EditText editText, final int type, final Object target) {
        // Phone fields get the phone keypad; every other type gets plain text with suggestions
        // turned off.
        if (type == phoneType) {
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        }else {
            editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
        }
        editText.setHint(getHintText(type));
        editText.addTextChangedListener(new TextWatcher() {
            // Reads the whole field text rather than the Editable delta, so each update method
            // receives the full current value. When a create method calls setText after this
            // watcher is bound, it fires once with the stored value and the update sees no
            // difference.
            public void afterTextChanged(Editable s) {
                String value = editText.getText().toString();
                if (type == nameType) {
                    updateName(value);
                } else if (type == phoneType) {
                    updatePhone(value, (Section) target);
                } else if (type == emailType) {
                    updateEmail(value, (Category) target);
                }else if (type == educationType) {
                    updateEducation(value,(Identifier) target);
                } else if(type == birthDateType) {
                    updateBirthDate(value, (Attribute) target);
                }
                else if (type == websiteType) {
                    updateWebsite(value,(ContactEntry) target);
                }
                else if (type == addressType) {
                    updateAddress(value, (ContactRecord) target);

                }else if (type == companyNameType) {
                    updateCompany(value, (ContactDetail) target);
                } else if(type == jobTitleType){
                    updateJobTitle(value, (ContactDetail)target);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }


    /**
     * Routes a close-button tap to the removal for its type. Most cases check the target's class
     * first and ignore a mismatch; the name and birth-date cases cast directly. Any code without a
     * case does nothing.
     */
    private void onRemoveClicked(int type, Object target) {
        switch (type) {
            case nameType:
                Utilities.log(5, "Remove name Clicked...");
                removeName((Summary)target);
                break;
            case phoneType:
                Utilities.log(5, "Remove phone number clicked..");
                if (target instanceof Section)
                    removePhone((Section)target);
                break;
            case emailType:
                Utilities.log(5, "Remove Email clicked..");
                if(target instanceof Category)
                    removeEmail((Category) target);
                break;
            case educationType:
                Utilities.log(5, "Remove Education clicked..");
                if(target instanceof Identifier)removeEducation((Identifier) target);
                break;

            case addressType:
                Utilities.log(5, "Remove Address clicked..");
                if(target instanceof ContactRecord)removeAddress((ContactRecord) target);
                break;

            case companyNameType:
                Utilities.log(5, "Remove Company Name clicked..");
                if(target instanceof ContactDetail)removeCompanyOrJobTitle(companyNameType, (ContactDetail) target);
                break;

            case jobTitleType:
                Utilities.log(5, "Remove Job title clicked...");
                if(target instanceof ContactDetail)removeCompanyOrJobTitle(jobTitleType, (ContactDetail)target);

                break;

            case websiteType:
                Utilities.log(5, "Remove Website clicked..");
                if(target instanceof ContactEntry)removeWebsite((ContactEntry) target);
                break;

            case birthDateType:
                Utilities.log(5, "Remove Date of birth Clicked...");
                removeBirthDate((Attribute) target);
                break;

            default:
                break;


        }

    }

    /**
     * Works on profileInfo's header rather than the argument: it clears the note, sets ordinal 1,
     * marks the adapter changed and rebinds. The name row stays because getItemCount only checks
     * that the header exists.
     */
    private void removeName(Summary info) {
        Summary emails = profileInfo.getHeader();
        emails.setNote(null);
        emails.setOrdinal(1);
        notifyActivityChanged();
        refreshUi();

    }

    /**
     * Removes an entry from the getEmails list, which backs the phone section. Named entries are
     * matched by name; unnamed ones are matched by offset, and only against other unnamed entries.
     * When the list holds exactly one entry, it is kept and only its identifier is cleared, so the
     * phone row doesn't vanish.
     */
    private void removePhone(Section info) {
        boolean onlyContact = false;
        // The size is taken before the loop, because the iterator removal below would change it.
        if (profileInfo.getEmails().size() == 1) {
            onlyContact = true;
        }
        Iterator<Section> emails = profileInfo.getEmails().iterator();
        while (emails.hasNext()) {
            Section curObject = emails.next();
            if (info.getName() != null) {
                if (curObject.getName() != null && curObject.getName().equals(info.getName())) {
                    // Order 3, the removal status, is set on the argument as soon as names match,
                    // whichever branch follows.
                    info.setOrder(3);
                    if (onlyContact) {
                        curObject.setIdentifier(null);
                        break;
                    } else {
                        // Only named entries go to deletedInfo; unnamed matches below are simply
                        // dropped from the list.
                        deletedInfo.addEmail(info);
                        emails.remove();
                        break;
                    }
                }
            } else {
                // An offset of 0 never matches, so an unnamed argument with offset 0 removes
                // nothing and only triggers the rebind.
                if (info.getOffset()!= 0 && curObject.getName() == null) {
                    if (info.getOffset() == curObject.getOffset()) {
                        if (onlyContact) {
                            curObject.setIdentifier(null);
                            break;
                        } else {
                            emails.remove();
                            break;
                        }
                    }
                }
            }
        }
        notifyActivityChanged();
        refreshUi();
    }

    /**
     * Same scheme as removePhone, applied to the events list and matching on key or, for keyless
     * entries, on length. A single keyed entry keeps its place with isbn cleared and index 1.
     * Otherwise it gets index 3, is copied to deletedInfo and is removed. Keyless matches are
     * cleared or removed without touching deletedInfo.
     */
    private void removeEducation(Identifier value) {
        boolean singleEducation = false;
        if (profileInfo.getEvents().size() == 1) {
            singleEducation = true;
        }
        Iterator<Identifier> educationInfoIterator = profileInfo.getEvents().iterator();
        while (educationInfoIterator.hasNext()) {
            Identifier curObject = educationInfoIterator.next();
            if (value.getKey() != null) {
                if (value.getKey() != null && curObject.getKey().equals(value.getKey())) {
                    if (singleEducation) {
                        curObject.setIsbn(null);
                        value.setIndex(1);
                        break;
                    } else {
                        value.setIndex(3);
                        deletedInfo.addEvent(value);
                        educationInfoIterator.remove();
                        break;
                    }
                }
            } else {
                if (value.getLength() != 0 && curObject.getKey() == null) {
                    if (value.getLength() == curObject.getLength()) {
                        if (singleEducation) {
                            curObject.setIsbn(null);
                            break;
                        } else {
                            educationInfoIterator.remove();
                            break;
                        }
                    }
                }
            }
        }
        notifyActivityChanged();
        refreshUi();
    }
    /**
     * Same scheme for the tags list, matching on lookup key or, without one, on depth. The last
     * remaining entry is kept with fallback name, email address and last name cleared, which are
     * the three fields updateAddress writes. A keyed entry that is kept gets sort order 1;
     * otherwise it gets 3 and moves to deletedInfo.
     */
    private void removeAddress(ContactRecord value){
        boolean singleAddress = false;
        if (profileInfo.getTags().size() == 1) {
            singleAddress = true;
        }
        Iterator<ContactRecord> addressInfoIterator = profileInfo.getTags().iterator();
        while (addressInfoIterator.hasNext()) {
            ContactRecord curObject = addressInfoIterator.next();
            if (value.getLookupKey() != null) {
                if (value.getLookupKey() != null && curObject.getLookupKey().equals(value.getLookupKey())) {
                    if (singleAddress) {
                        curObject.setFallbackName(null);
                        curObject.setEmailAddress(null);
                        curObject.setLastName(null);
                        value.setSortOrder(1);
                        break;
                    } else {
                        value.setSortOrder(3);
                        deletedInfo.addTag(value);
                        addressInfoIterator.remove();
                        break;
                    }
                }
            } else {
                if (value.getDepth() != 0 && curObject.getLookupKey() == null) {
                    if (value.getDepth() == curObject.getDepth()) {
                        if (singleAddress) {
                            curObject.setFallbackName(null);
                            curObject.setEmailAddress(null);
                            curObject.setLastName(null);
                            break;
                        } else {
                            addressInfoIterator.remove();
                            break;
                        }
                    }
                }
            }
        }
        notifyActivityChanged();
        refreshUi();


    }

    /**
     * Clears either the company name (first name) or the job title (last name) of a company entry.
     * It never takes the entry out of the links list or puts it in deletedInfo, so the company row
     * stays. For a keyed entry, rank becomes 1 when the argument's other field still has text or
     * this is the only company. It becomes 3 when the other field is empty and more companies
     * exist. For example, with two companies, clearing the name of one whose job title is blank
     * sets rank 3.
     */
    private void removeCompanyOrJobTitle(int type, ContactDetail value){
        boolean onlyCompany = false;
        // onlyCompany only decides between rank 1 and rank 3 here, since no branch removes the
        // entry.
        if (profileInfo.getLinks().size() == 1) {
            onlyCompany = true;
        }
        Iterator<ContactDetail> companyInfoIterator = profileInfo.getLinks().iterator();
        while (companyInfoIterator.hasNext()) {
            ContactDetail curObject = companyInfoIterator.next();
            if (value.getAlias() != null) {
                if (curObject.getAlias() != null && curObject.getAlias().equals(value.getAlias())) {
                    if (type == companyNameType) {
                        if (!Utilities.isEmpty2(value.getLastName())) {
                            curObject.setFirstName(null);
                            curObject.setRank(1);
                            break;
                        }else {
                            if (!onlyCompany) {
                                curObject.setFirstName(null);
                                curObject.setRank(3);
                                break;
                            } else {
                                curObject.setFirstName(null);
                                curObject.setRank(1);
                                break;
                            }
                        }
                    } else if (type == jobTitleType){
                        if (!Utilities.isEmpty2(value.getFirstName())){
                            curObject.setLastName(null);
                            curObject.setRank(1);
                            break;
                        } else {
                            if (!onlyCompany) {
                                curObject.setRank(3);
                                curObject.setLastName(null);
                                break;
                            } else {
                                curObject.setLastName(null);
                                curObject.setRank(1);
                                break;
                            }
                        }
                    }
                }
            } else {
                // Keyless entries are matched by modified time, the temporary id that addCompany
                // assigns. Both branches just clear the chosen field and leave rank untouched.
                if (value.getModifiedTime() != 0 && curObject.getAlias() == null) {
                    if (value.getModifiedTime() == curObject.getModifiedTime()) {
                        if (type == companyNameType) {
                            if (!Utilities.isEmpty2(value.getPhoneticName())) {
                                curObject.setFirstName(null);
                            }else {
                                curObject.setFirstName(null);
                            }
                            break;
                        } else if (type == jobTitleType){
                            if (!Utilities.isEmpty2(value.getFirstName())) {
                                curObject.setLastName(null);
                            } else {
                                curObject.setLastName(null);
                            }
                            break;
                        }
                    }
                }
            }
        }
        notifyActivityChanged();
        refreshUi();
    }


    /**
     * Same scheme for the groups list, matching on label or, without one, on index. A kept single
     * keyed entry gets count 1 and an empty detail. Otherwise it gets count 3, moves to
     * deletedInfo and is removed.
     */
    private void removeWebsite(ContactEntry value) {
        boolean onlyWebsite = false;
        if (profileInfo.getGroups().size() == 1) {
            onlyWebsite = true;
        }
        Iterator<ContactEntry> websiteInfoIterator = profileInfo.getGroups().iterator();
        while (websiteInfoIterator.hasNext()) {
            ContactEntry curObject = websiteInfoIterator.next();
            if (value.getLabel() != null) {
                if (value.getLabel() != null && curObject.getLabel().equals(value.getLabel())) {
                    if (onlyWebsite) {
                        curObject.setDetail(null);
                        value.setCount(1);
                        break;
                    }else {
                        value.setCount(3);
                        deletedInfo.addGroup(value);
                        websiteInfoIterator.remove();
                        break;
                    }
                }
            } else {
                if (value.getIndex() != 0 && curObject.getLabel() == null) {
                    if (value.getIndex() == curObject.getIndex()) {
                        if (onlyWebsite) {
                            curObject.setDetail(null);
                            break;
                        } else {
                            websiteInfoIterator.remove();
                            break;
                        }
                    }
                }
            }
        }
        notifyActivityChanged();
        refreshUi();
    }

    /**
     * Same scheme for the getPhones list, which backs the email section, matching on key or,
     * without one, on level. A single entry keeps its place with title cleared; otherwise keyed
     * entries get priority 3 and move to deletedInfo.
     */
    private void removeEmail(Category value) {
        boolean onlyEmail = false;
        if (profileInfo.getPhones().size() == 1) {
            onlyEmail = true;
        }
        Iterator<Category> emailInfoIterator = profileInfo.getPhones().iterator();
        while (emailInfoIterator.hasNext()) {
            Category curObject = emailInfoIterator.next();
            if (value.getKey() != null) {
                if (curObject.getKey() != null && curObject.getKey().equals(value.getKey())) {
                    if (onlyEmail) {
                        curObject.setTitle(null);
                        value.setPriority(1);
                        break;
                    }else {
                        value.setPriority(3);
                        deletedInfo.addPhone(value);
                        emailInfoIterator.remove();
                        break;
                    }
                }
            } else {
                if (value.getLevel() != 0 && curObject.getKey() == null) {
                    if (value.getLevel() == curObject.getLevel()) {
                        if (onlyEmail) {
                            curObject.setTitle(null);
                            break;
                        } else {
                            emailInfoIterator.remove();
                            break;
                        }
                    }
                }
            }
        }
        notifyActivityChanged();
        refreshUi();
    }




    /**
     * Clears the code and sets weight 3 on the attribute. It stays set on profileInfo, so the
     * birth-date row remains with an empty field.
     */
    private void removeBirthDate(Attribute value) {
        value.setCode(null);
        value.setWeight(3);
        notifyActivityChanged();
        refreshUi();
    }

    /**
     * Fills the birth-date row with one field for the code of the attribute returned by
     * getAddress.
     */
    private void bindDateOfBirthSection(TextHeadRowViewHolder holder) {
        holder.textHead.setText(getSectionTitle(birthDateType));
        // The holder may be recycled from another bind, so earlier fields are cleared first;
        // without this, fields would pile up on every rebind.
        holder.rowContainer.removeAllViews();
        if (profileInfo.getHeader() != null) {
            View field = createBirthDateView(profileInfo.getAddress().getCode(), holder.rowContainer.getContext());
            holder.rowContainer.addView(field);
        }
    }

    /**
     * Fills the name row with one field showing the header's note.
     */
    private void bindNameSection(TextHeadRowViewHolder holder) {
        holder.textHead.setText(getSectionTitle(nameType));
        holder.rowContainer.removeAllViews();
        if (profileInfo.getHeader() != null) {
            View field = createNameView(profileInfo.getHeader().getNote(),holder.rowContainer.getContext());
            holder.rowContainer.addView(field);
        }
    }

    /**
     * The view type minus companyType is the index into the links list. For example, type 201
     * binds links.get(1) and titles the row with the company label followed by 2. The add link in
     * every company row appends another company.
     */
    private void bindCompanySection(AddMoreRowViewHolder holder, int type) {
        int count = profileInfo.getLinks().size();
        int offset = type - companyType;
        // A company row only exists when links is non-empty, so this is always true while binding
        // and the numbered title is always used.
        boolean isMultiCompany = (count > 0);
        int addCompanyType = companyType + count -1;
        String section = getSectionTitle(companyType);
        if (isMultiCompany)
            section = section + " " + (offset + 1);
        holder.textHead.setText(section);
        holder.rowContainer.removeAllViews();
        if (profileInfo.getLinks() != null && profileInfo.getLinks().size() > 0) {
            View field = createCompanyView(profileInfo.getLinks().get(offset), holder.rowContainer.getContext());
            holder.rowContainer.addView(field);
        }
        holder.addMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddMoreClicked(companyType);
            }
        });
        holder.addMoreText.setText(getAddHeader(companyType));
    }

    /**
     * Rebuilds the education row: one removable field per events entry, then wires the add link to
     * append another. The multi-entry sections below follow the same steps with their own lists.
     */
    private void bindEducationSection(AddMoreRowViewHolder holder) {
        holder.textHead.setText(getSectionTitle(educationType));
        holder.rowContainer.removeAllViews();
        if (profileInfo.getEvents() != null && profileInfo.getEvents().size() > 0) {
            for (Identifier info : profileInfo.getEvents()) {
                View field = createEducationView(info, holder.rowContainer.getContext());
                holder.rowContainer.addView(field);
            }
        }
        holder.addMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddMoreClicked(educationType);
            }
        });
        holder.addMoreText.setText(getAddHeader(educationType));
    }

    /**
     * One field per tags entry under the address title.
     */
    private void bindAddressSection(AddMoreRowViewHolder holder) {
        holder.textHead.setText(getSectionTitle(addressType));
        holder.rowContainer.removeAllViews();
        if (profileInfo.getTags() != null && profileInfo.getTags().size() > 0) {
            for (ContactRecord info : profileInfo.getTags()) {
                View field = createAddressView(info, holder.rowContainer.getContext());
                holder.rowContainer.addView(field);
            }
        }
        holder.addMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddMoreClicked(addressType);
            }
        });
        holder.addMoreText.setText(getAddHeader(addressType));
    }

    /**
     * One field per groups entry under the website title.
     */
    private void bindWebsiteSection(AddMoreRowViewHolder holder) {
        holder.textHead.setText(getSectionTitle(websiteType));
        holder.rowContainer.removeAllViews();
        if (profileInfo.getGroups() != null && profileInfo.getGroups().size() > 0) {
            for (ContactEntry info : profileInfo.getGroups()) {
                View field = createWebsiteView(info, holder.rowContainer.getContext());
                holder.rowContainer.addView(field);
            }
        }
        holder.addMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddMoreClicked(websiteType);
            }
        });
        holder.addMoreText.setText(getAddHeader(websiteType));
    }

    /**
     * The phone row lists the Section entries from getEmails, each shown through createPhoneView.
     */
    private void bindPhoneSection(AddMoreRowViewHolder holder) {
        holder.textHead.setText(getSectionTitle(phoneType));
        holder.rowContainer.removeAllViews();
        if (profileInfo.getEmails() != null && profileInfo.getEmails().size() > 0) {
            for (Section info : profileInfo.getEmails()) {
                View field = createPhoneView(info, holder.rowContainer.getContext());
                holder.rowContainer.addView(field);
            }
        }
        holder.addMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddMoreClicked(phoneType);
            }
        });
        holder.addMoreText.setText(getAddHeader(phoneType));
    }

    /**
     * The email row lists the Category entries from getPhones, each shown through createEmailView.
     */
    private void bindEmailSection(AddMoreRowViewHolder holder) {
        holder.textHead.setText(getSectionTitle(emailType));
        holder.rowContainer.removeAllViews();
        if (profileInfo.getPhones() != null && profileInfo.getPhones().size() > 0) {
            for (Category info : profileInfo.getPhones()) {
                View field = createEmailView(info, holder.rowContainer.getContext());
                holder.rowContainer.addView(field);
            }
        }

        holder.addMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddMoreClicked(emailType);
            }
        });
        holder.addMoreText.setText(getAddHeader(emailType));
    }

    /**
     * The trailing row's button opens the add-fields popup anchored to itself.
     */
    private void bindAddMoreButton(AddFieldsHolder holder) {
        holder.addFieldsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddFieldMenu(v);
            }
        });
    }

    /**
     * One address field, capped at 256 characters. It shows getFullName, which updateAddress
     * compares against; depth is the id restoreFocus checks.
     */
    private View createAddressView(final ContactRecord info, Context context) {
        View layout = LayoutInflater.from(context).inflate(R.layout.edit_profile_field_with_remove,null);
        EditFieldHolder holder = new EditFieldHolder(layout);
        holder.editField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
        bindTextWatcher(holder.editField,addressType,info);
        // The watcher is already bound, so the setText that follows passes the stored value
        // through updateAddress once; equal values leave changed untouched.
        restoreFocus(info.getDepth(), holder.editField);
        holder.editField.setText(info.getFullName());
        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRemoveClicked(addressType,info);
            }
        });

        return layout;

    }

    /**
     * One education field showing isbn, with length as its focus id and a close button that
     * removes the entry.
     */
    private View createEducationView(final Identifier info, Context context) {
        View layout = LayoutInflater.from(context).inflate(R.layout.edit_profile_field_with_remove,null);
        EditFieldHolder holder = new EditFieldHolder(layout);
        bindTextWatcher(holder.editField, educationType,info);
        restoreFocus(info.getLength(), holder.editField);
        holder.editField.setText(info.getIsbn());
        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRemoveClicked(educationType,info);
            }
        });

        return layout;

    }

    /**
     * Requests focus on the field whose entry id equals focusItemId, calls Utilities.hideKeyboard
     * for it, and resets focusItemId so no later field takes focus. An id of -1 never matches. For
     * example, addEducation gives the new entry's length and focusItemId the same truncated time,
     * so only the new row's field matches.
     */
    private void restoreFocus(long id, EditText editText) {
        if ((id != -1) && (focusItemId != -1)) {
            if (id == focusItemId) {
                editText.requestFocus();
                if (activity != null) {
                    Utilities.hideKeyboard(activity,editText);
                }
                focusItemId = -1;
            }
        }
    }

    /**
     * One email field showing a Category title. When the title equals the primary contact's email,
     * the field is locked and its close button hidden, so it can be neither edited nor removed
     * here.
     */
    private View createEmailView(final Category info, Context context) {
        boolean isPrimary = isPrimaryEmail(info.getTitle());
        View layout = LayoutInflater.from(context).inflate(R.layout.edit_profile_field_with_remove,null);
        EditFieldHolder holder = new EditFieldHolder(layout);
        bindTextWatcher(holder.editField,emailType,info);
        restoreFocus(info.getLevel(), holder.editField);
        if (isPrimary) {
            lockField(holder.editField);
            holder.setCloseHidden(true);
        } else {
            holder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRemoveClicked(emailType,info);
                }
            });
        }
        // Text is set after locking so the greyed field still shows its value. Because the watcher
        // is bound, this also runs through updateEmail with an unchanged value.
        holder.editField.setText(info.getTitle());
        return layout;
    }

    /**
     * A company entry shows two fields: company name backed by first name and job title backed by
     * last name. Each has its own close button that clears only that field. Only the company name
     * field takes part in restoreFocus, keyed by modified time.
     */
    private View createCompanyView(final ContactDetail info, Context context) {
        View layout = LayoutInflater.from(context).inflate(R.layout.edit_profile_company_field,null);
        CompanyJobViewHolder holder = new CompanyJobViewHolder(layout);
        bindTextWatcher(holder.companyNameField,companyNameType,info);
        restoreFocus(info.getModifiedTime(), holder.companyNameField);
        holder.companyNameField.setText(info.getFirstName());
        holder.companyNameCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRemoveClicked(companyNameType, info);
            }
        });
        bindTextWatcher(holder.jobTitleField,jobTitleType,info);
        holder.jobTitleField.setText(info.getLastName());
        holder.jobTitleCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRemoveClicked(jobTitleType, info);
            }
        });
        return layout;

    }

    /**
     * One website field showing the entry's detail, with index as its focus id.
     */
    private View createWebsiteView(final ContactEntry info, Context context) {
        View layout = LayoutInflater.from(context).inflate(R.layout.edit_profile_field_with_remove,null);
        EditFieldHolder holder = new EditFieldHolder(layout);
        bindTextWatcher(holder.editField,websiteType,info);
        restoreFocus(info.getIndex(), holder.editField);
        holder.editField.setText(info.getDetail());
        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRemoveClicked(websiteType,info);
            }
        });
        return layout;

    }


    /**
     * One phone field showing a Section identifier. It is locked without a close button when
     * isPrimaryName finds it equal to the primary contact's phone.
     */
    private View createPhoneView(final Section info, Context context) {
        boolean isPrimary = isPrimaryName(info.getIdentifier());
        View layout = LayoutInflater.from(context).inflate(R.layout.edit_profile_field_with_remove,null);
        EditFieldHolder holder = new EditFieldHolder(layout);
        bindTextWatcher(holder.editField,phoneType,info);
        restoreFocus(info.getOffset(), holder.editField);
        if (isPrimary) {
            lockField(holder.editField);
            holder.setCloseHidden(true);
        } else {
            holder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRemoveClicked(phoneType,info);
                }
            });
        }
        holder.editField.setText(info.getIdentifier());
        return layout;
    }

    /**
     * The text is set before the watcher is bound, so the initial value never reaches updateName.
     * The close button is wired but hidden, so the name can't be removed from this row.
     */
    private View createNameView(String value, Context context) {
        final Summary userName = profileInfo.getHeader();
        View layout = LayoutInflater.from(context).inflate(R.layout.edit_profile_field_name,null);
        EditFieldHolder holder = new EditFieldHolder(layout);
        holder.editField.setText(value);
        holder.fieldDivider.setVisibility(View.VISIBLE);
        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRemoveClicked(nameType, userName);
            }
        });
        holder.setCloseHidden(true);
        bindTextWatcher(holder.editField, nameType, userName);
        return layout;

    }


    /**
     * Like createNameView, the text is set before binding. This row also takes part in
     * restoreFocus, keyed by the attribute's position set in addDateOfBirth.
     */
    private View createBirthDateView(String info, Context context) {
        final Attribute birthDate = profileInfo.getAddress();
        View layout = LayoutInflater.from(context).inflate(R.layout.edit_profile_field_name,null);
        EditFieldHolder holder = new EditFieldHolder(layout);
        holder.editField.setText(info);
        holder.fieldDivider.setVisibility(View.VISIBLE);
        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRemoveClicked(birthDateType, birthDate);
            }
        });
        bindTextWatcher(holder.editField,birthDateType, birthDate);
        restoreFocus(profileInfo.getAddress().getPosition(), holder.editField);
        return layout;

    }

    // Phone field that matches the account's primary phone is locked
    private boolean isPrimaryName(String value) {
        if (Utilities.isEmpty2(value)) {
            return false;
        }
        if (profileInfo != null) {
            PrimaryContact primaryContact = profileInfo.getPrimaryContact();
            if (primaryContact != null && primaryContact.getPhone() != null) {
                return value.equals(primaryContact.getPhone());
            }
        }
        return false;
    }

    // Email field that matches the account's primary email is locked
    private boolean isPrimaryEmail(String value) {
        if (Utilities.isEmpty2(value)) {
            return false;
        }
        if (profileInfo != null) {
            PrimaryContact primaryContact = profileInfo.getPrimaryContact();
            if (primaryContact != null && primaryContact.getEmail() != null) {
                return value.equals(primaryContact.getEmail());
            }
        }
        return false;
    }

    /**
     * Returns true when any of the eight section codes is absent from viewTypes. companyType
     * stands for all companies, because the first company row always has code 200. getItemCount
     * calls this after adding every section code, so the check sees the current rows.
     */
    private boolean hasMissingType() {
        ArrayList<Integer> defaultTypes = new ArrayList<>();
        defaultTypes.add(nameType);
        defaultTypes.add(phoneType);
        defaultTypes.add(emailType);
        defaultTypes.add(companyType);
        defaultTypes.add(educationType);
        defaultTypes.add(birthDateType);
        defaultTypes.add(websiteType);
        defaultTypes.add(addressType);
        for(int type : defaultTypes) {
            if(!viewTypes.contains(type))return true;
        }


        return false;

    }

    /**
     * Handles the add link inside a section row. Name and birth date have no case here and do
     * nothing.
     */
    private void onAddMoreClicked(int type) {
        switch (type) {
            case phoneType:
                Utilities.log(5, "Add more phone number clicked...");
                addPhone();
                break;
            case emailType:
                Utilities.log(5, "Add more email clicked....");
                addEmail();
                break;
            case companyType:
                Utilities.log(5, "Add more company clicked...");
                addCompany();
                break;
            case educationType:
                Utilities.log(5, "Add more Education clicked...");
                addEducation();
                break;

            case addressType:
                Utilities.log(5, "Add more Address clicked...");
                addAddress();
                break;
            case websiteType:
                Utilities.log(5, "Add more Website clicked...");
                addWebsite();
                break;


            default:
                break;



        }
    }

    /**
     * Phone numbers aren't added as blank fields: this logs an analytics event and opens the phone
     * verification dialog. On dismissal, the activity refreshes and reloads only when the stored
     * verification flag is true.
     */
    private void addPhone() {
        AnalyticsTracker.getInstance().trackEvent("phone_verify_from_profile");
        Utilities.showPhoneVerifyDialog(activity, false, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(AppPreferences.getBoolean3("OnBoardingPhoneVerificationStatus")){
                    activity.onRefresh();
                    activity.onReload();
                }

            }
        });


    }

    /**
     * Appends a website entry with count 2, the added status, and an index taken from the low 32
     * bits of the current time. For example, 0x100000005 ms truncates to 5. The same value goes to
     * focusItemId so the new field takes focus on the rebind.
     */
    private void addWebsite(){
        final ContactEntry entry = new ContactEntry();
        entry.setName(ProfileDbManager.getInstance().getUserId());
        entry.setCount(2);
        int position = (int)System.currentTimeMillis();

        entry.setIndex(position);
        focusItemId = position;
        if(profileInfo != null){
            profileInfo.addGroup(entry);
            // Rebuilds viewTypes for the new entry
            getItemCount();
            if(profileInfo.getGroups() != null && profileInfo.getGroups().size() > 0) {
                int addType = websiteType;
                // indexOf finds the website row in the freshly rebuilt list; the scroll is skipped
                // if the row is absent.
                int index = viewTypes.indexOf(addType);
                if(index != -1){
                    if(activity !=null)activity.scrollToPosition(index);
                }

            }

        }
        // Runs even when profileInfo is null, in which case only the focus id has changed.
        refreshUi();



    }

    /**
     * Appends a Category with priority 2 to the getPhones list, the list the email row shows,
     * keyed for focus by its level. focusItemId is set after the scroll request but before the
     * rebind, which is where restoreFocus reads it.
     */
    private void addEmail() {
        final Category email = new Category();
        email.setPriority(2);
        email.setHeading(ProfileDbManager.getInstance().getUserId());
        int position = (int)System.currentTimeMillis();
        email.setLevel(position);
        if(profileInfo != null){
            profileInfo.addPhone(email);
            // Rebuilds viewTypes for the new entry
            getItemCount();
            if(profileInfo.getPhones() != null && profileInfo.getPhones().size() > 0) {
                int addType = emailType;
                int index = viewTypes.indexOf(addType);
                if(index != -1){
                    if(activity !=null)activity.scrollToPosition(index);
                }

            }

        }
        focusItemId = position;
        refreshUi();




    }

    /**
     * Appends an Identifier with index 2 to the events list; its length serves as the temporary
     * focus id.
     */
    private  void addEducation( ) {

        final Identifier identifier = new Identifier();
        identifier.setIndex(2);
        identifier.setDisplayName(ProfileDbManager.getInstance().getUserId());
        int position = (int)System.currentTimeMillis();
        identifier.setLength(position);
        focusItemId = (long)position;
        if(profileInfo != null){
            profileInfo.addEvent(identifier);
            // Rebuilds viewTypes for the new entry
            getItemCount();
            if(profileInfo.getEvents() != null && profileInfo.getEvents().size() > 0) {
                int addType = educationType ;
                int index = viewTypes.indexOf(addType);
                if(index != -1){
                    if(activity !=null)activity.scrollToPosition(index);
                }
            }

        }

        refreshUi();



    }

    /**
     * Appends a ContactRecord with sort order 2 to the tags list; depth serves as the temporary
     * focus id.
     */
    private  void addAddress( ) {

        final ContactRecord address = new ContactRecord();
        address.setSortKey(ProfileDbManager.getInstance().getUserId());
        address.setSortOrder(2);
        int position = (int)System.currentTimeMillis();
        address.setDepth(position);
        focusItemId = position;
        if(profileInfo != null){
            profileInfo.addTag(address);
            // Rebuilds viewTypes for the new entry
            getItemCount();
            if(profileInfo.getTags() != null && profileInfo.getTags().size() > 0) {
                int addType = addressType ;
                int index = viewTypes.indexOf(addType);
                if(index != -1){
                    if(activity !=null)activity.scrollToPosition(index);
                }
            }

        }
        refreshUi();



    }

    /**
     * Replaces the birth-date attribute with a blank one of weight 2 rather than appending. Only
     * the add-fields popup reaches this, through onAddOptionSelected.
     */
    private  void addDateOfBirth( ) {

        final Attribute attribute = new Attribute();
        attribute.setWeight(2);
        int position = (int)System.currentTimeMillis();
        attribute.setPosition(position);
        focusItemId = position;
        if(profileInfo != null){
            profileInfo.setAddress(attribute);
            // Rebuilds viewTypes for the new entry
            getItemCount();
            if(profileInfo.getAddress() != null) {
                int addType = birthDateType ;
                int index = viewTypes.indexOf(addType);
                if(index != -1){
                    if(activity !=null)activity.scrollToPosition(index);
                }
            }

        }
        refreshUi();



    }


    /**
     * Appends a ContactDetail with rank 2, keyed for focus by modified time. The scroll targets
     * the new company's own row: with two companies already present, the size becomes 3 and the
     * type is 200 + 3 - 1 = 202.
     */
    private  void addCompany( ) {

        final ContactDetail companyInfo = new ContactDetail();
        companyInfo.setNameKey(ProfileDbManager.getInstance().getUserId());
        companyInfo.setRank(2);
        int position = (int)System.currentTimeMillis();
        companyInfo.setModifiedTime(position);
        focusItemId = position;
        if(profileInfo != null){
            profileInfo.addLink(companyInfo);
            // Rebuilds viewTypes for the new entry
            getItemCount();
            if(profileInfo.getLinks() != null && profileInfo.getLinks().size() > 0) {
                int addType = companyType + profileInfo.getLinks().size() -1;
                int index = viewTypes.indexOf(addType);
                if(index != -1) {
                    if(activity != null) activity.scrollToPosition(index);
                }
            }

        }

        refreshUi();



    }

    /**
     * Sets changed, then calls isInstallIdPopupShown on the activity and ignores its result.
     */
    private void notifyActivityChanged() {
        changed = true;
        if (activity != null) {
            activity.isInstallIdPopupShown();

        }
    }

    /**
     * A full rebind rebuilds every row and field view. For that reason fields keep no state of
     * their own, and focus is carried over through focusItemId.
     */
    private void refreshUi() {
        notifyDataSetChanged();
    }

    // Status 2 marks an entry added in this session
    private boolean isAddMode(int inputInt) {
        // Update methods check this so an entry added in this session keeps status 2 instead of
        // being set to 1 when its text is edited.
        return (inputInt == 2);
    }

    /**
     * Marks a change only when the new and stored texts are both non-null and differ, then stores
     * the new text in every case. A stored null therefore never counts, so the first text typed
     * into an empty name leaves changed false. On a real change, an ordinal other than 2 becomes
     * 1; for example, "Ann" edited to "Anna" sets changed and ordinal 1.
     */
    private void updateName(String name) {
        if (profileInfo != null) {

            Summary uniqueNameInfo = profileInfo.getHeader();
            if (name != null && uniqueNameInfo.getNote() != null && !name.equals(uniqueNameInfo.getNote())) {
                notifyActivityChanged();
                if (!isAddMode(uniqueNameInfo.getOrdinal())) {
                    uniqueNameInfo.setOrdinal(1);
                }
            }
            uniqueNameInfo.setNote(name);
        }
    }





    /**
     * Same rule for an email entry's title; priority becomes 1 unless it is 2.
     */
    private void updateEmail(String email, Category emailInfo) {
        if (email != null && emailInfo.getTitle() != null && !email.equals(emailInfo.getTitle())) {
            notifyActivityChanged();
            if (!isAddMode(emailInfo.getPriority())) {
                emailInfo.setPriority(1);
            }
        }
        emailInfo.setTitle(email);

    }

    /**
     * Same rule for a phone entry's identifier; order becomes 1 unless it is 2.
     */
    private void updatePhone(String phone, Section phoneInfo) {
        if (phone != null && phoneInfo.getIdentifier() != null && !phone.equals(phoneInfo.getIdentifier())) {
            notifyActivityChanged();
            if (!isAddMode(phoneInfo.getOrder())) {
                phoneInfo.setOrder(1);
            }
        }
        phoneInfo.setIdentifier(phone);
    }

    /**
     * Company name lives in first name; rank becomes 1 on a real change unless it is 2. Job title
     * below shares the same rank.
     */
    private void updateCompany(String company, ContactDetail companyInfo) {
        if (company != null && companyInfo.getFirstName() != null && !company.equals(companyInfo.getFirstName())) {
            notifyActivityChanged();
            if (!isAddMode(companyInfo.getRank())) {
                companyInfo.setRank(1);
            }
        }
        companyInfo.setFirstName(company);
    }

    /**
     * Job title lives in last name and follows the same rank rule as the company name.
     */
    private void updateJobTitle(String jobTitle, ContactDetail jobTitleInfo) {
        if (jobTitle != null && jobTitleInfo.getLastName() != null && !jobTitle.equals(jobTitleInfo.getLastName())) {
            notifyActivityChanged();
            if (!isAddMode(jobTitleInfo.getRank())) {
                jobTitleInfo.setRank(1);
            }
        }
        jobTitleInfo.setLastName(jobTitle);
    }

    /**
     * Same rule for an education entry's isbn, with index as the status.
     */
    private void updateEducation(String education,Identifier educationInfo) {
        if (education != null && educationInfo.getIsbn() != null && !education.equals(educationInfo.getIsbn())) {
            notifyActivityChanged();
            if (!isAddMode(educationInfo.getIndex())) {
                educationInfo.setIndex(1);
            }
        }
        educationInfo.setIsbn(education);
    }

    /**
     * Same rule for a website entry's detail, with count as the status.
     */
    private void updateWebsite(String website, ContactEntry websiteInfo) {
        if (website != null && websiteInfo.getDetail() != null && !website.equals(websiteInfo.getDetail())) {
            notifyActivityChanged();
            if (!isAddMode(websiteInfo.getCount())) {
                websiteInfo.setCount(1);
            }
        }
        websiteInfo.setDetail(website);
    }

    /**
     * Compares against full name but writes the text to email address and fallback name. Last name
     * is updated only when it already holds text, so an empty last name stays empty.
     */
    private void updateAddress(String address, ContactRecord addressInfo) {
        if (address != null && addressInfo.getFullName() != null && !address.equals(addressInfo.getFullName())) {
            notifyActivityChanged();
            if (!isAddMode(addressInfo.getSortOrder())) {
                addressInfo.setSortOrder(1);
            }
        }
        addressInfo.setEmailAddress(address);
        addressInfo.setFallbackName(address);
        if (!Utilities.isEmpty2(addressInfo.getLastName())) {
            addressInfo.setLastName(address);
        }
    }

    /**
     * Same rule for the birth-date code, with weight as the status.
     */
    private void updateBirthDate(String birthDate, Attribute birthDateInfo) {
        if (birthDate != null && birthDateInfo.getCode() != null && !birthDate.equals(birthDateInfo.getCode())) {
            notifyActivityChanged();
            if (!isAddMode(birthDateInfo.getWeight())) {
                birthDateInfo.setWeight(1);
            }
        }
        birthDateInfo.setCode(birthDate);
    }



    /**
     * Returns the model passed to setProfileInfo, carrying every edit, addition and in-place
     * clearing made through the rows.
     */
    public ParsedProfileInfo getProfileInfo() {
        return profileInfo;
    }

    /**
     * Returns the keyed entries removed since construction; the set is never cleared here, even
     * when the model is replaced.
     */
    public ParsedProfileInfo getDeletedInfo() {

        return deletedInfo;
    }

    /**
     * Replaces the model and rebinds. The getItemCount call afterwards also rebuilds viewTypes,
     * and the activity scrolls back to the first row when any rows exist.
     */
    public void setProfileInfo(ParsedProfileInfo profileInfo) {
        Utilities.log(5, "Parsed info UI refresh.....");
        this.profileInfo = profileInfo;

        notifyDataSetChanged();
        if (this.profileInfo != null && getItemCount() > 0) {
            if (activity != null)
                activity.scrollToPositionWithOffset(0);
        }

    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * Counts rows and rebuilds viewTypes in display order. For example, a model with a header, two
     * getEmails entries, no getPhones entries, no birth date, one tag, two links, no events and
     * one group gives codes 112, 114, 120, 200, 201, 119, 130. The count is 7, and the add row
     * appears because the email code 115 is missing.
     */
    @Override
    public int getItemCount() {
        int count = 0;
        if (profileInfo != null) {
            // Clearing here keeps viewTypes tied to the current model. The add methods call this
            // before looking up positions for that reason.
            viewTypes.clear();
            if(profileInfo.getHeader() != null) {
                count++;
                viewTypes.add(nameType);
            }
            if (profileInfo.getEmails() != null && profileInfo.getEmails().size() > 0) {
                count++;
                viewTypes.add(phoneType);
            }
            if (profileInfo.getPhones() != null && profileInfo.getPhones().size() > 0) {
                count++;
                viewTypes.add(emailType);
            }
            if (profileInfo.getAddress() != null) {
                count++;
                viewTypes.add(birthDateType);
            }
            if (profileInfo.getTags() != null && profileInfo.getTags().size() > 0) {
                count++;
                viewTypes.add(addressType);
            }
            if(profileInfo.getLinks() != null && profileInfo.getLinks().size() > 0) {
                // Each company gets its own row, coded companyType plus its index in links.
                count = count + profileInfo.getLinks().size();
                for (int index = 0; index < profileInfo.getLinks().size(); index++) {
                    int viewType = companyType + index;
                    viewTypes.add(viewType);
                }
            }

            if (profileInfo.getEvents() != null && profileInfo.getEvents().size() > 0) {
                count++;
                viewTypes.add(educationType);
            }

            if (profileInfo.getGroups() != null && profileInfo.getGroups().size() > 0) {
                count++;
                viewTypes.add(websiteType);
            }

            // The add-fields row goes last, checked only after every section code is in place.
            if(hasMissingType()) {
                count++;
                viewTypes.add(addMoreType);
            }

        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Relies on viewTypes from the latest getItemCount. An empty list yields 0, a code that no
        // row handles.
        if(viewTypes != null && viewTypes.size() > 0) {

            int type = viewTypes.get(position);
            return type;
        }

        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Each code casts the holder to the class that onCreateViewHolder created for it.
        int itemType = getItemViewType(position);
        switch (itemType) {
            case nameType:
                bindNameSection((TextHeadRowViewHolder) holder);
                break;
            case phoneType:
                bindPhoneSection((AddMoreRowViewHolder) holder);
                break;

            case emailType:
                bindEmailSection((AddMoreRowViewHolder) holder);
                break;

            case educationType:
                bindEducationSection((AddMoreRowViewHolder) holder);
                break;

            case birthDateType:
                bindDateOfBirthSection((TextHeadRowViewHolder) holder);
                break;
            case addressType:
                bindAddressSection((AddMoreRowViewHolder) holder);
                break;

            case websiteType:
                bindWebsiteSection((AddMoreRowViewHolder) holder);
                break;

            case addMoreType:
                bindAddMoreButton((AddFieldsHolder) holder);
                break;

            default:
                // Company codes run from 200 upward and can't all be listed as switch cases, so
                // they are matched by range here.
                if(isCompanyType(itemType))
                    bindCompanySection((AddMoreRowViewHolder)holder,itemType);
                break;
        }


    }

    /**
     * The range 200 to 299 is inclusive, so educationHeaderType counts as a company code.
     */
    private boolean isCompanyType(int itemType) {
        return (itemType >= companyType && itemType <= educationHeaderType);
    }

    /**
     * Name and birth date use the single-field container. The multi-entry sections and every
     * company row use the multi-field container with an add link. Any other code gets null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = null;
        switch (viewType) {
            case nameType:
            case birthDateType:
                rowView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.profile_edit_single_field_container_add, null);
                return new TextHeadRowViewHolder(rowView);



            case educationType:
            case emailType:
            case phoneType:
            // companyType and educationHeaderType are also covered by the range check below;
            // listing them here returns the same holder class.
            case companyType:
            case addressType:
            case websiteType:
            case educationHeaderType:
                rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout
                                .profile_multi_field_container_with_add,
                        null);
                return new AddMoreRowViewHolder(rowView);



            case addMoreType:
                rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_add_more_field, null);
                return new AddFieldsHolder(rowView);

        }
        if (isCompanyType(viewType))  {
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout
                            .profile_multi_field_container_with_add,
                    null);
            return new AddMoreRowViewHolder(rowView);
        }
        return null;

    }

    /**
     * Builds a popup listing only the sections not yet shown. Labels come from a string array; the
     * label of each section already in viewTypes is removed, and the remaining labels are mapped
     * back to type codes. The item click runs the matching add method.
     */
    private void showAddFieldMenu(View v) {
        final Context context = activity;
        final ListPopupWindow popup = new ListPopupWindow(activity);
        popup.setAnchorView(v);


        List<String> placeList = Arrays.asList(context.getResources().getStringArray(R.array
                .profileAddFieldsSection));
        ArrayList<String> addFields = new ArrayList<>();
        addFields.addAll(placeList);
        // Only the first company row's code is checked, which is enough because that row exists
        // whenever any company does.
        for(int index = 0; index < viewTypes.size(); index++) {
            int type = viewTypes.get(index);
            if(type == websiteType)
                addFields.remove(context.getResources().getString(R.string.website));
            if(type == companyType)
                addFields.remove(context.getResources().getString(R.string.company));

            if(type == educationType)
                addFields.remove(context.getResources().getString(R.string.education));

            if(type == emailType)
                addFields.remove(context.getResources().getString(R.string.email));

            if(type == phoneType)
                addFields.remove(context.getResources().getString(R.string.phone));

            if(type == birthDateType)
                addFields.remove(context.getResources().getString(R.string.dateOfBirth));
            if (type == addressType)
                addFields.remove(context.getResources().getString(R.string.address));

        }
        // Rebuilds the label-to-code mapping in label order, case-insensitively, so index i of
        // addableTypes matches popup row i.
        addableTypes.clear();
        for(int index = 0; index < addFields.size(); index++){
            String field = addFields.get(index);
            if(field.equalsIgnoreCase(context.getResources().getString(R.string.website))){
                addableTypes.add(websiteType);

            }
            if(field.equalsIgnoreCase(context.getResources().getString(R.string.company))){

                addableTypes.add(companyType);
            }
            if(field.equalsIgnoreCase(context.getResources().getString(R.string.education))){
                addableTypes.add(educationType);

            }
            if(field.equalsIgnoreCase(context.getResources().getString(R.string.email))){

                addableTypes.add(emailType);
            }
            if(field.equalsIgnoreCase(context.getResources().getString(R.string.phone))){
                addableTypes.add(phoneType);

            }
            if(field.equalsIgnoreCase(context.getResources().getString(R.string.dateOfBirth))){

               addableTypes.add(birthDateType);
            }

            if(field.equalsIgnoreCase(context.getResources().getString(R.string.address))){

               addableTypes.add(addressType);
            }
        }
        // The popup shows addFields in the same order used to fill addableTypes.
        ArrayAdapter adapter = new ArrayAdapter(activity, R.layout.nekt_popup_window_element, addFields.toArray(new String[addFields.size()]));
        popup.setAdapter(adapter);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Utilities.log(5,"clicked " + position + " type " + addableTypes.get(position));
                // Runs the add for the chosen code, then drops it from addableTypes; the whole
                // list is rebuilt the next time the popup opens.
                onAddOptionSelected(addableTypes.get(position));
                addableTypes.remove(position);
                popup.dismiss();
            }
        });
        popup.show();
    }

    /**
     * Unlike onAddMoreClicked, this handles birth date, which has no add link of its own.
     */
    private void onAddOptionSelected(int selectedType) {
        Utilities.log(5, "Selected option...");
        switch(selectedType) {
            case websiteType:
                addWebsite();
                break;
            case emailType:
                addEmail();
                break;
            case phoneType:
                addPhone();
                break;
            case companyType:
                addCompany();
                break;
            case educationType:
                addEducation();
                break;
            case birthDateType:
                addDateOfBirth();
                break;
            case addressType:
                addAddress();
                break;
            default:
                 break;
        }

    }



    /**
     * Any code without a case, including name, falls back to the name hint. Strings are resolved
     * through the application context, not the row's context.
     */
    private String getHintText(int type) {
        int hintId = R.string.name;
        switch(type) {
            case educationType :
                hintId = R.string.education;
                break;
            case emailType :
                hintId = R.string.email;
                break;
            case phoneType:
                hintId = R.string.phone;
                break;
            case companyNameType:
                hintId = R.string.company;
                break;
            case jobTitleType:
                hintId = R.string.edit_profile_text_hint_job_title;
                break;
            case birthDateType:
                hintId = R.string.edit_profile_text_hint_dob;
                break;
            case websiteType :
                hintId = R.string.website;
                break;
            case addressType :
                hintId = R.string.address;
                break;

            case nameType :
            default:
                hintId = R.string.name;
                break;
        }
        Context context = ApplicationNekt.getAppContext();
        return context.getString(hintId);
    }


    /**
     * Formats the add_header string with the section title, so each add link names the same
     * section as its header.
     */
    private String getAddHeader(int section) {
        String sectionTitle = getSectionTitle(section);
        Context context = ApplicationNekt.getAppContext();
        return context.getString(R.string.add_header, sectionTitle);

    }


    /**
     * Name is also the default for codes without a case. The initial email id is always replaced
     * by the switch before use.
     */
    private String getSectionTitle(int section) {
        int sectionId = R.string.email;
        switch (section) {
            case nameType :
            default:
                sectionId = R.string.name;
                break;
            case emailType:
                sectionId = R.string.email;
                break;
            case educationType:
                sectionId = R.string.education;
                break;
            case birthDateType:
                sectionId = R.string.dateOfBirth;
                break;
            case websiteType:
                sectionId = R.string.website;
                break;
            case companyType:
                sectionId = R.string.company;
                break;
            case addressType:
                sectionId = R.string.address;
                break;

            case phoneType:
                sectionId = R.string.phone;
                break;


        }
        Context context = ApplicationNekt.getAppContext();
        return context.getString(sectionId);

    }



}
