package org.daltalia.plugins.datafiller;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.daltalia.plugins.forms.dao.FormDAO;
import org.daltalia.plugins.forms.dao.FormDirectoryDAO;
import org.daltalia.plugins.forms.dao.FormPageDAO;
import org.daltalia.plugins.forms.dao.FormQuestionDAO;
import org.daltalia.plugins.forms.repository.Form;
import org.daltalia.plugins.forms.repository.FormPage;
import org.daltalia.plugins.forms.repository.FormQuestion;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.data.holder.ModifiableModelAwareDataHolder;
import org.daltalia.runtime.model.ElementDefinition;
import org.daltalia.runtime.model.ModelItem;
import org.daltalia.runtime.model.type.DataContext;
import org.daltalia.runtime.model.type.ElementType;
import org.daltalia.runtime.plugin.component.AbstractLogEnabled;
import org.daltalia.web.repository.page.ModifiableZoneItem;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

/**
 * Create the generic forms example
 *
 */
public class GenericFormCreationManager extends AbstractLogEnabled implements Serviceable, Component
{

    /** Avalon Role */
    public static final String ROLE = GenericFormCreationManager.class.getName();

    /** the form question dao */
    private FormQuestionDAO _formQuestionDAO;
    /** the form page dao */
    private FormPageDAO _formPageDAO;
    /** the form dao */
    private FormDAO _formDAO;
    /** the form directory dao */
    private FormDirectoryDAO _formDirectoryDAO;
    /** the daltalia object resolver */
    private DaltaliaObjectResolver _resolver;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        // All DAOs and the resolver are looked up once when the component is serviced, and reused
        // for every call.
        _formQuestionDAO = (FormQuestionDAO) smanager.lookup(FormQuestionDAO.ROLE);
        _formPageDAO = (FormPageDAO) smanager.lookup(FormPageDAO.ROLE);
        _formDAO = (FormDAO) smanager.lookup(FormDAO.ROLE);
        _formDirectoryDAO = (FormDirectoryDAO) smanager.lookup(FormDirectoryDAO.ROLE);
        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
    }

    /**
     * Each call creates two new forms in the site's root form directory; nothing checks for forms
     * left by an earlier run. Only the zone item configuration step keeps existing settings.
     */
    public void createGenericForms(String sitename) throws Exception
    {
        // first, create the demo form
        Form createdForm = _createDemoForm(sitename);

        // Both forms must exist before the zone items are filled, because each branch below needs
        // one of their ids.
        Form surveyForm = _createSurveyForm(sitename);

        // Now we set the forms in the configuration, if they are not already set
        _fillFormsInService(createdForm, surveyForm);
    }

    /**
     * Fill mini-forms in the Form lateral panel service
     * @param createdForm The created demo form
     * @param surveyForm The created survey form
     */
    private void _fillFormsInService(Form createdForm, Form surveyForm)
    {
        // The query has no site condition, so it matches display-service zone items in every site
        // of the repository, not only those under sitename.
        String query = "//element(*, daltalia:zoneItem)[@daltalia-internal:service = 'org.daltalia.forms.service.Display']";

        DaltaliaObjectIterable<ModifiableZoneItem> zoneItems = _resolver.query(query);
        for (Iterator<ModifiableZoneItem> iterator = zoneItems.iterator(); iterator.hasNext();)
        {
            ModifiableZoneItem zoneItem = iterator.next();
            ModifiableModelAwareDataHolder serviceParameters = zoneItem.getServiceParameters();
            // If a form is already set: do nothing
            if (serviceParameters.hasValue("formId"))
            {
                continue;
            }

            // Only a zone named exactly "right" gets the survey and the mini-survey XSLT. Every
            // other zone gets the demo form and keeps its current xslt value.
            if (zoneItem.getZone().getName().equals("right"))
            {
                // Right panel
                // We look for the mini-forms, one for the form lateral panel
                serviceParameters.setValue("xslt", "pages/services/display/mini-survey.xsl");
                serviceParameters.setValue("formId", surveyForm.getId());
            }
            else
            {
                // Other zones get the demo form
                serviceParameters.setValue("formId", createdForm.getId());
            }

            // save configuration
            zoneItem.saveChanges();
        }
    }

    /**
     * Create the demo form
     * @param sitename The site name we want to create the sample
     * @return the created demo form
     * @throws Exception if a problem occurred
     */
    private Form _createDemoForm(String sitename) throws Exception
    {
        // The root directory's "id" property is the parent under which the new form is created.
        Map<String, Object> rootProperties = _formDirectoryDAO.getFormDirectoryProperties(_formDirectoryDAO.getFormDirectoriesRootNode(sitename), false);

        // Create a form
        Map<String, String> createFormResult = _formDAO.createForm(sitename, (String) rootProperties.get("id"), "Demande travaux reprographie");
        // createForm returns a map whose "id" entry is then resolved to the Form object that gets
        // edited.
        String formId = createFormResult.get("id");
        Form form = (Form) _resolver.resolveById(formId);

        List<FormPage> pages = form.getPages();
        // This relies on a new form already having one page. An empty page list would throw here.
        FormPage page1 = pages.get(0);

        String page1Id = page1.getId();

        /* *************************************************
         *
         * Create the page 1
         *
         * *************************************************/

        // Create simple text with specific autofill behaviour
        _createFullNameAutoFillSimpleText(page1Id);

        // Create a e-mail field : simple text with a regexp for email check and placeholder
        _createEmailRegexSimpleText(page1Id);

        // Create a basic simple text
        _createBasicSimpleText(page1Id);


        /* *************************************************
         *
         * Create the page 2
         *
         * *************************************************/

        // Create a new page
        Map<String, String> createPage2Result = _formPageDAO.createPage(formId, "Page");
        // Questions go to a page by its id, so each page id is read right after the page is
        // created.
        String page2Id = createPage2Result.get("id");

        // different kind of file
        _createFile(page2Id);

        // Different kind of number
        _createNumber(page2Id);

        // different kind of combobox
        _createSimpleCombobox(page2Id);
        _createMultipleCombobox(page2Id);


        // different kind of group of radios/ checkbox
        _createRadioGroup(page2Id);
        _createCheckBoxGroup(page2Id);

        // different kind of unique checkbox
        _createUniqueCheckBox(page2Id);

        // Create a computing question
        _createComputedCostField(page2Id);

        // date field
        _createDateField(page2Id);

        // text area
        _createBasicTextArea(page2Id);


        /* *************************************************
         *
         * Create the page 3
         *
         * *************************************************/
        // Create a new page

        Map<String, String> createPageResult = _formPageDAO.createPage(formId, "Page");
        // Third page of the demo form, created after the second.
        String page3Id = createPageResult.get("id");

        // Create a rich text component
        _createRichText(page3Id);

        // Create a simple matrix
        _createSimpleMatrix(page3Id);

        // Create a multiple matrix
        _createMultipleMatrix(page3Id);

        // Create a date time field
        _createDateTime(page3Id);

        // save the newly created form

        form.saveChanges();

        // The workflow is applied by form id through the DAO only after the form and all its
        // questions have been saved.
        _formDAO.setWorkflow(formId, "entry-form-default");

        return form;
    }

    /**
     * Create the survey form
     * @param sitename the site name
     * @return the created form survey
     * @throws Exception if a problem occurred
     */
    private Form _createSurveyForm(String sitename) throws Exception
    {
        // Same root directory as the demo form, so both forms sit side by side.
        Map<String, Object> rootProperties = _formDirectoryDAO.getFormDirectoryProperties(_formDirectoryDAO.getFormDirectoriesRootNode(sitename), false);

        // Create a form
        Map<String, String> createFormResult = _formDAO.createForm(sitename, (String) rootProperties.get("id"), "Mini-sondage");
        String formId = createFormResult.get("id");
        // The cast assumes the resolved id is a Form, and fails with ClassCastException otherwise.
        Form form = (Form) _resolver.resolveById(formId);

        List<FormPage> pages = form.getPages();
        FormPage page1 = pages.get(0);

        String page1Id = page1.getId();

        // Create a mandatory choices list question
        FormQuestion radioGroup = _createBasicField(page1Id, "form.ChoicesList", "Que pensez-vous du désherbage à l'eau chaude comme alternative à l'utilisateion du glyphosate?", "Sélectionner une réponse en cochant la case correspondante", true);
        radioGroup.setValue("format", "checkbox");
        radioGroup.setValue("source-type", "org.daltalia.plugins.forms.question.sources.Manual");
        // The JSON maps each displayed answer to its stored code "a", "b" or "c". Changing a code
        // changes what is recorded for that answer.
        radioGroup.setValue("select-grid", "{\"Je ne connais pas cette alternative\": {\"value\": \"a\"},"
                + "\"Je ne suis pas convaincu\": {\"value\": \"b\"},"
                + "\"Je suis convaincu\": {\"value\": \"c\"}}");
        radioGroup.setValue("other-option", false);

        // Each user may submit the survey once.
        form.limitToOneEntryByUser(true);
        // Save changes
        form.saveChanges();

        return form;
    }

    /**
     * Create a date time field
     * @param pageId the formpage id to create the field into
     */
    private void _createDateTime(String pageId)
    {
        FormQuestion dateTime = _createBasicField(pageId, "form.DateTime", "Date de la demande", "", false);
        // The "datetime" format pairs with the min-datetime/max-datetime keys, which take
        // ZonedDateTime values. The trailing Z in each literal fixes the offset to UTC.
        dateTime.setValue("date-format", "datetime");
        dateTime.setValue("min-datetime", ZonedDateTime.parse("2024-06-19T22:30:00.000Z"));
        dateTime.setValue("max-datetime", ZonedDateTime.parse("2024-06-30T22:30:00.000Z"));
    }

    /**
     * Create a multi matrix field
     * @param pageId the formpage id to create the field into
     */
    private void _createMultipleMatrix(String pageId)
    {
        FormQuestion matrix = _createBasicField(pageId, "form.Matrix", "Mode de livraison", "La description du champ matrice", false);
        // "options" holds the rows and "columns" holds the columns. Keys inside each object must
        // be unique, which is why they are numbered opt_value, opt_value_1 and so on.
        matrix.setValue("matrix-grid", "{\"options\":{\"opt_value\":\"Lundi\",\"opt_value_1\":\"Mardi\",\"opt_value_2\":\"Mercredi\",\"opt_value_3\":\"Jeudi\",\"opt_value_4\":\"Vendredi\"},"
        + "\"columns\":{\"col_value\":\"Matin\",\"col_value_1\":\"Après-midi\"}}");
        // The only difference from the simple matrix, apart from the grid contents, is this flag.
        matrix.setValue("multiple", true);
    }

    /**
     * Create a simple matrix field
     * @param pageId the formpage id to create the field into
     */
    private void _createSimpleMatrix(String pageId)
    {
        FormQuestion matrix = _createBasicField(pageId, "form.Matrix", "Mode de livraison", "La description du champ matrice", false);
        matrix.setValue("matrix-grid", "{\"options\":{\"opt_value\":\"À domicile\",\"opt_value_1\":\"En point relai\"},"
        + "\"columns\":{\"col_value\":\"Rapide (2 jours ouvrés)\",\"col_value_1\":\"Normale (3-5 jours)\"}}");
        matrix.setValue("multiple", false);
    }

    /**
     * Create a computing question
     * @param pageId the formpage id to create the field into
     */
    private void _createComputedCostField(String pageId)
    {
        // Computed questions are built directly rather than through _createBasicField, so no
        // mandatory flag or description is written for them.
        Map<String, Object> computingResult = _formQuestionDAO.createQuestion(pageId, "form.Computed");
        FormQuestion computing = (FormQuestion) _resolver.resolveById((String) computingResult.get("id"));
        // The computing type is a class name. "currency" is written alongside it for the cost
        // computation.
        computing.setValue("computing-type", "org.daltalia.plugins.forms.question.computing.Cost");
        computing.setValue("title", "Coût de la reprographie");
        computing.setValue("currency", "euro");
        computing.setValue("confidentiality", false);
    }

    /**
     * Create a simple rich text
     * @param pageId the formpage id to create the field into
     */
    private void _createRichText(String pageId)
    {
        Map<String, Object> richTextResult = _formQuestionDAO.createQuestion(pageId, "form.RichText");
        FormQuestion richText = (FormQuestion) _resolver.resolveById((String) richTextResult.get("id"));
        String text ="<p><em>What is Lorem Ipsum?</em></p><p><strong>Lorem Ipsum</strong> is simply dummy text of the printing and typesetting industry.</p>"
                       + "<ol class=\"arabic\"><li>Lorem Ipsum has been the industry's standard <strong>dummy text</strong> ever since the 1500s, when"
                       + " an unknown printer took a galley of type and scrambled it to make a type specimen book.</li><li>It has survived not only "
                       + "five centuries, but also the leap into electronic typesetting, remaining essentially unchanged.</li><li>It was popularised in "
                       + "the 1960s with the release of Letraset sheets containing Lorem Ipsum passages, and more recently with desktop publishing software"
                       + " like Aldus PageMaker including versions of Lorem Ipsum.</li></ol>)";
        // The rich text is not stored as a raw string. It goes through the element type of the
        // "rich-text" model item, which turns client HTML into the stored value. If that item is
        // not an ElementDefinition, the rich text stays unset, but the title and description below
        // are still written.
        ModelItem modelItem = richText.getType().getModel().getModelItem("rich-text");
        if (modelItem instanceof ElementDefinition)
        {
            ElementType type = ((ElementDefinition) modelItem).getType();
            // The data path has to match the attribute name used in setValue below. Otherwise the
            // conversion context points at a different item.
            Object typedValue = type.fromJSONForClient(text, DataContext.newInstance().withDataPath("rich-text"));
            richText.setValue("rich-text", typedValue);
        }
        richText.setValue("title", "Champs de test complémentaires");
        richText.setValue("description", "la description du champ texte riche");
    }

    /**
     * Create a date field
     * @param pageId the formpage id to create the field into
     */
    private void _createDateField(String pageId)
    {
        FormQuestion date = _createBasicField(pageId, "form.DateTime", "Date de retour souhaitée", "", false);
        // The "date" format pairs with the min-date/max-date keys, which take LocalDate values
        // parsed from ISO yyyy-MM-dd strings, not the datetime keys.
        date.setValue("date-format", "date");
        date.setValue("min-date", LocalDate.parse("2024-01-01"));
        date.setValue("max-date", LocalDate.parse("2024-12-12"));
    }

    /**
     * Create a unique check box
     * @param pageId the formpage id to create the field into
     */
    private void _createUniqueCheckBox(String pageId)
    {
        // Built directly like the computed field, so mandatory and description come only from what
        // is set here.
        Map<String, Object> checkBoxResult = _formQuestionDAO.createQuestion(pageId, "form.Checkbox");
        FormQuestion checkbox = (FormQuestion) _resolver.resolveById((String) checkBoxResult.get("id"));
        checkbox.setValue("title", "Impression recto/verso");
        // The checkbox starts ticked.
        checkbox.setValue("is-checked", true);
        checkbox.setValue("description", "la description de la case à cocher");
    }

    /**
     * Create a checkbox group
     * @param pageId the formpage id to create the field into
     */
    private void _createCheckBoxGroup(String pageId)
    {
        FormQuestion checkboxGroup = _createBasicField(pageId, "form.ChoicesList", "Type de papier", "Description du groupe de cases à cocher",false);
        checkboxGroup.setValue("format", "checkbox");
        checkboxGroup.setValue("source-type", "org.daltalia.plugins.forms.question.sources.Manual");
        checkboxGroup.setValue("select-grid", "{"
            + "\"Photo\": {\"value\": \"photo\"},"
            + "\"Adhésif\": {\"value\": \"adh_sif\"},"
           +  "\"Simple\": {\"value\": \"simple\"},"
           +  "\"Cartonné\": {\"value\": \"carton\"}}");
        // Adds a free-text "other" choice next to the listed papers.
        checkboxGroup.setValue("other-option", true);
        // Lets several paper types be chosen at once.
        checkboxGroup.setValue("multiple", true);
    }

    /**
     * Create a radio group
     * @param pageId the formpage id to create the field into
     */
    private void _createRadioGroup(String pageId)
    {
        FormQuestion radioGroup = _createBasicField(pageId, "form.ChoicesList", "Couleur", "Description du groupe radio", false);
        radioGroup.setValue("format", "checkbox");
        radioGroup.setValue("source-type", "org.daltalia.plugins.forms.question.sources.Manual");
        radioGroup.setValue("select-grid", "{\"Noir et blanc\": {\"value\": \"noir_et_blanc\"},"
               + "\"Couleur\": {\"value\": \"couleur\"}}");
        radioGroup.setValue("other-option", false);
    }

    /**
     * Create a multiple combobox
     * @param pageId the formpage id to create the field into
     */
    private void _createMultipleCombobox(String pageId)
    {
        FormQuestion multiCombobox = _createBasicField(pageId, "form.ChoicesList", "Format papier de la copie", "Si autre format, précisez les dimensions en cm",false);
        multiCombobox.setValue("format", "combobox");
        multiCombobox.setValue("source-type", "org.daltalia.plugins.forms.question.sources.ManualWithCosts");
        // Each label maps to a stored value code and a unit cost. For example, A1 carries 0.25 and
        // A5 carries 1.50. The value codes must stay identical to those in _getChoiceGrid, which
        // is stored alongside under "select-grid".
        multiCombobox.setValue("select-grid-costs", "{\"A1 (59,4 x 84,1 cm)\": {\"value\": \"a1__59_4_x_84_1_cm_\", \"cost\":0.25},"
                + "\"A2 (42 x 59,4 cm)\": {\"value\": \"a2__42_59_4_cm_\", \"cost\":0.30},"
               +  "\"A3 (29,7 x 42 cm)\": {\"value\": \"a3__29_7_x_42_cm_\", \"cost\":0.40},"
               +  "\"A4 (21 x 29,7 cm)\": {\"value\": \"a4__21_x_29_7_cm_\", \"cost\":0.50},"
               +  "\"A5 (14,8 x 21 cm)\": {\"value\": \"a5__14_8_x_21_cm_\", \"cost\":1.50}}");
        // Both grids are set. Their labels and value codes must match entry for entry, or the
        // costed grid and the plain grid would describe different choices.
        multiCombobox.setValue("select-grid", _getChoiceGrid());
        multiCombobox.setValue("multiple", true);
    }

    /**
     * Create a simple combobox
     * @param pageId the formpage id to create the field into
     */
    private void _createSimpleCombobox(String pageId)
    {
        FormQuestion combobox = _createBasicField(pageId, "form.ChoicesList", "Format papier original", "Description de ma liste à choix",false);
        combobox.setValue("format", "combobox");
        combobox.setValue("source-type", "org.daltalia.plugins.forms.question.sources.Manual");
        // Same labels and codes as the multiple combobox, with every cost set to 0.
        combobox.setValue("select-grid-costs", "{\"A1 (59,4 x 84,1 cm)\": {\"value\": \"a1__59_4_x_84_1_cm_\", \"cost\":0},"
                + "\"A2 (42 x 59,4 cm)\": {\"value\": \"a2__42_59_4_cm_\", \"cost\":0},"
               +  "\"A3 (29,7 x 42 cm)\": {\"value\": \"a3__29_7_x_42_cm_\", \"cost\":0},"
               +  "\"A4 (21 x 29,7 cm)\": {\"value\": \"a4__21_x_29_7_cm_\", \"cost\":0},"
               +  "\"A5 (14,8 x 21 cm)\": {\"value\": \"a5__14_8_x_21_cm_\", \"cost\":0}}");
        combobox.setValue("select-grid", _getChoiceGrid());
        combobox.setValue("other-option", true);
        combobox.setValue("multiple", false);
    }

    /** The choice grid
     * @return choice grid */
    private  String _getChoiceGrid()
    {
        // The keys are the labels shown to the user, and "value" is the stored code. These codes
        // are repeated verbatim in both select-grid-costs strings.
        String choicesOptions = "{\"A1 (59,4 x 84,1 cm)\": {\"value\": \"a1__59_4_x_84_1_cm_\"},"
             + "\"A2 (42 x 59,4 cm)\": {\"value\": \"a2__42_59_4_cm_\"},"
            +  "\"A3 (29,7 x 42 cm)\": {\"value\": \"a3__29_7_x_42_cm_\"},"
            +  "\"A4 (21 x 29,7 cm)\": {\"value\": \"a4__21_x_29_7_cm_\"},"
            +  "\"A5 (14,8 x 21 cm)\": {\"value\": \"a5__14_8_x_21_cm_\"}}";
        return choicesOptions;
    }

    /**
     * Create a number field
     * @param pageId the formpage id to create the field into
     */
    private void _createNumber(String pageId)
    {
        FormQuestion number = _createBasicField(pageId, "form.Number", "Quantité totale", "Description de mon champ nombre",false);
        // The "double" number type is what makes the min-double/max-double keys below the bounds
        // that apply.
        number.setValue("number-type", "double");
        number.setValue("min-double", 5.1);
        number.setValue("max-double", 49.3);
    }

    /**
     * Create a file question
     * @param pageId the formpage id to create the field into
     */
    private void _createFile(String pageId)
    {
        FormQuestion file = _createBasicField(pageId, "form.File", "Maquette à joindre", "Description de mon champ fichier", false);
        // The value is a named extension set passed as it stands.
        file.setValue("extensions", "_daltalia_image_extension");
        file.setValue("max-size", 5);
    }

    /**
     * Create a basic e-mail field
     * @param pageId the formpage id to create the field into
     */
    private void _createEmailRegexSimpleText(String pageId)
    {
        FormQuestion textEmail = _createBasicField(pageId, "form.SimpleText", "Email demandeur", "", false);
        // Together with the placeholder below, this makes the field the requester e-mail input.
        textEmail.setValue("regexp", "email");
        textEmail.setValue("placeholder", "someone@mail.example");
    }

    /**
     * full name autofill field
     * @param pageId the formpage id to create the field into
     */
    private void _createFullNameAutoFillSimpleText(String pageId)
    {
        // Mandatory, so the request always carries the requester's name.
        FormQuestion textUser = _createBasicField(pageId, "form.SimpleText", "Nom demandeur", "la description du champ texte", true);
        // The autofill source class supplies the value, "fullName" selects which value, and
        // "autocomplete" sets the browser hint.
        textUser.setValue("autofill-source", "org.daltalia.plugins.forms.question.autofill.Default");
        textUser.setValue("autofill", "fullName");
        textUser.setValue("autocomplete", "name");
    }

    /**
     * Create a basic simple text field
     * @param pageId the formpage id to create the field into
     * @return the created form question
     */
    private FormQuestion _createBasicSimpleText(String pageId)
    {
        return _createBasicField(pageId, "form.SimpleText", "Service demandeur", "", false);
    }

    /**
     * Create a basic textarea
     * @param pageId the page id to create the field into
     * @return the created form question
     */
    private FormQuestion _createBasicTextArea(String pageId)
    {
        return _createBasicField(pageId, "form.TextArea", "Précisions complémentaires", "La description du champ zone de texte", false);
    }

    /**
     * Create a question with a certain type
     * @param pageId the page id to create the question into
     * @param type the question type
     * @param title the question title
     * @param desc the question description
     * @param isMandatory is the field mandatory ?
     * @return the created form question
     */
    private FormQuestion _createBasicField(String pageId, String type, String title, String desc,boolean isMandatory)
    {
        // Every question built here has mandatory, title and description written explicitly, even
        // when the description is empty.
        Map<String, Object> fieldResult = _formQuestionDAO.createQuestion(pageId, type);
        FormQuestion field = (FormQuestion) _resolver.resolveById((String) fieldResult.get("id"));
        // isMandatory is stored as given. Only the full-name field and the survey question pass
        // true.
        field.setValue("mandatory", isMandatory);
        field.setValue("title", title);
        field.setValue("description", desc);
        return field;
    }
}
