/*
 * Builds a SAX report of an org unit's programs that combines the course structure with computed
 * costs, for xls or csv output. The entry point resolves the org unit, gets its programs and has
 * the cost component compute costs on them. It then wraps three sections in a report element. The
 * first is one course element per course, found by a recursive walk of each program's tree. The
 * second is one column per year reached from the costed course parts. The third is one coursePart
 * element per course part in the cost data. The walk passes its context (program, subprogram,
 * year, list, parent course, level, path) down as arguments, while the course sequence number
 * lives in the _order field.
 */
package org.daltalia.plugins.odfpilotage.report.impl;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.daltalia.cms.data.ContentValue;
import org.daltalia.cms.repository.Content;
import org.daltalia.core.util.DateUtils;
import org.daltalia.odf.ProgramItem;
import org.daltalia.odf.course.Course;
import org.daltalia.odf.courselist.CourseList;
import org.daltalia.odf.coursepart.CoursePart;
import org.daltalia.odf.enumeration.OdfReferenceTableEntry;
import org.daltalia.odf.orgunit.OrgUnit;
import org.daltalia.odf.program.Container;
import org.daltalia.odf.program.Program;
import org.daltalia.odf.program.SubProgram;
import org.daltalia.plugins.odfpilotage.cost.CostComputationComponent;
import org.daltalia.plugins.odfpilotage.cost.entity.CostComputationData;
import org.daltalia.plugins.odfpilotage.cost.entity.Effectives;
import org.daltalia.plugins.odfpilotage.cost.entity.EqTD;
import org.daltalia.plugins.odfpilotage.cost.entity.Groups;
import org.daltalia.plugins.odfpilotage.cost.entity.NormDetails;
import org.daltalia.plugins.odfpilotage.cost.entity.ProgramItemData;
import org.daltalia.plugins.odfpilotage.helper.PilotageHelper;
import org.daltalia.plugins.odfpilotage.helper.ReportHelper;
import org.daltalia.plugins.repository.UnknownDaltaliaObjectException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Calcul des couts sur la maquette pour l'ELP
 */
public class CoutMaquettesReport extends AbstractReport
{

    /** Cost component */
    protected CostComputationComponent _costComputationComponent;

    /**
     * Running sequence number written as "ordre" on each course element; reset to 1 before each
     * tree walk and incremented after every course written, so the first course of the report is
     * 1, the next 2, and so on across all programs.
     */
    private int _order;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        // The cost component is only available once this service method has run, so it must be
        // called before any report is generated.
        this._costComputationComponent = (CostComputationComponent) smanager.lookup(CostComputationComponent.ROLE);
    }

    @Override
    public String getType(Map<String, String> reportParameters, boolean shortName)
    {
        return "coutmaquettes";
    }

    @Override
    public String getDefaultOutputFormat()
    {
        return "xls";
    }

    @Override
    public Set<String> getSupportedOutputFormats()
    {
        return Set.of("xls", "csv");
    }

    @Override
    protected void _saxOrgUnit(ContentHandler handler, String catalog, String lang, String orgUnitId, Map<String, String> reportParameters)
    {
        OrgUnit orgUnit = (OrgUnit) _resolver.resolveById(orgUnitId);
        List<Program> selectedPrograms = _odfHelper.getProgramsFromOrgUnit(orgUnit, catalog, lang);
        // Costs are computed up front on all programs of the org unit, before any output starts;
        // the cost data feeds both the columns and the coursePart lines.
        CostComputationData costData = _costComputationComponent.computeCostsOnPrograms(selectedPrograms, true);

        // Any exception while writing, including SAX errors, is logged with the org unit title and
        // not rethrown, so the handler may have received a started but unfinished document.
        try
        {
            handler.startDocument();
            AttributesImpl attrs = new AttributesImpl();
            // getType ignores its arguments, so the type attribute is always "coutmaquettes".
            attrs.addCDATAAttribute("type", getType(reportParameters, true));
            XMLUtils.startElement(handler, "report", attrs);
            _generateReport(handler, costData, orgUnit, lang, catalog);
            XMLUtils.endElement(handler, "report");
            handler.endDocument();
        }
        catch (Exception e)
        {
            getLogger().error("An error occured while generating 'Coût des maquettes' report for orgunit '{}'", orgUnit.getTitle(), e);
        }
    }

    /**
     * Writes the report body in a fixed order: the course tree, then the year columns, then the
     * course part lines.
     */
    private void _generateReport(ContentHandler handler, CostComputationData costData, final OrgUnit orgUnit, String lang, String catalog) throws SAXException
    {
        Map<Program, Object> contentsTree = _getStructure(orgUnit, lang, catalog);

        // The course section is only written when the structure has programs; columns and lines
        // are written in every case, even for an org unit deeper than the second level, where the
        // structure comes back empty.
        if (contentsTree.size() > 0)
        {
            _order = 1;
            _saxTree(handler, contentsTree);
        }

        _writeColumns(handler, costData);
        _writeLines(handler, costData);
    }

    /**
     * Walks each program entry of the structure; an entry whose value is not a map is skipped.
     */
    private void _saxTree(ContentHandler handler, Map<Program, Object> programTree) throws SAXException
    {
        for (Entry<Program, Object> programEntry : programTree.entrySet())
        {
            if (programEntry.getValue() != null && programEntry.getValue() instanceof Map)
            {
                _saxCourseFromTree(handler, (Map<ProgramItem, Object>) programEntry.getValue(), programEntry.getKey());
            }
        }
    }

    private void _saxCourseFromTree(ContentHandler handler, Map<ProgramItem, Object> programTree, Program program) throws SAXException
    {
        // Starts the recursion at level 1 with no subprogram, year, list or parent course, using
        // the program's name as the root of the path.
        _saxCourseFromTree(handler, programTree, program, null, null, null, null, null, 1, program.getName());
    }

    /**
     * Dispatches on the child type. A Course is written, then its subtree is walked with it as
     * parent course and level + 1. A Program replaces the current program. A Container of nature
     * code "annee" becomes the current year, while other containers are passed through. A
     * SubProgram replaces the subprogram. A CourseList becomes the current list with a new
     * position. Any other child type is ignored, subtree included.
     */
    private void _saxCourseFromTree(ContentHandler handler, Map<ProgramItem, Object> tree, Program program, SubProgram subprogram, Container containerYear, CourseList list, Integer listPosition, Course parentCourse, int level, String hierarchy) throws SAXException
    {
        // Counts course lists among the children of this one tree map only, so two lists under the
        // same course are positions 1 and 2, and a list one level deeper starts again at 1.
        int courseListPosition = 0;
        for (Entry<ProgramItem, Object> entry : tree.entrySet())
        {
            ProgramItem child = entry.getKey();
            Map<ProgramItem, Object> subTree = (Map<ProgramItem, Object>) entry.getValue();
            // Every child, whatever its type, adds its name to the path, e.g.
            // "prog/annee1/lst/ue1".
            String childHierarchy = hierarchy + "/" + child.getName();
            if (child instanceof Course childCourse)
            {
                // The last-level flag comes from the tree (no children under this course there),
                // not from the course itself; aDesFils below uses course.hasCourseLists() instead.
                _saxCourse(handler, program, subprogram, containerYear, list, listPosition, childCourse, parentCourse, level, subTree.isEmpty(), childHierarchy);
                _saxCourseFromTree(handler, subTree, program, subprogram, containerYear, list, listPosition, childCourse, level + 1, childHierarchy);
            }
            else if (child instanceof Program childProgram)
            {
                _saxCourseFromTree(handler, subTree, childProgram, subprogram, containerYear, list, listPosition, parentCourse, level, childHierarchy);
            }
            else if (child instanceof Container childContainer)
            {
                String containerNature = _refTableHelper.getItemCode(childContainer.getNature());
                if ("annee".equals(containerNature))
                {
                    _saxCourseFromTree(handler, subTree, program, subprogram, childContainer, list, listPosition, parentCourse, level, childHierarchy);
                }
                else
                {
                    _saxCourseFromTree(handler, subTree, program, subprogram, containerYear, list, listPosition, parentCourse, level, childHierarchy);
                }
            }
            else if (child instanceof SubProgram childSubProgram)
            {
                _saxCourseFromTree(handler, subTree, program, childSubProgram, containerYear, list, listPosition, parentCourse, level, childHierarchy);
            }
            else if (child instanceof CourseList childCourseList)
            {
                courseListPosition++;
                _saxCourseFromTree(handler, subTree, program, subprogram, containerYear, childCourseList, courseListPosition, parentCourse, level, childHierarchy);
            }
        }
    }

    /**
     * Writes one course element with its context (program, subprogram, year, parent course, list),
     * its own attributes, period, org unit, discipline and, for leaf courses only, its step holder
     * and course part ids.
     */
    private void _saxCourse(ContentHandler handler, Program program, SubProgram subprogram, Container containerYear, CourseList list, Integer listPosition, Course course, Course parentCourse, int level, boolean lastLevel, String hierarchy) throws SAXException
    {
        if (course != null)
        {
            AttributesImpl attrs = new AttributesImpl();
            attrs.addCDATAAttribute("id", course.getId());
            attrs.addCDATAAttribute("name", course.getName());
            // The join has no separator, so this is the path plus a trailing slash, e.g.
            // "prog/ue1" becomes "prog/ue1/".
            attrs.addCDATAAttribute("path", StringUtils.join(new String[] {hierarchy, "/"}));
            XMLUtils.startElement(handler, "course", attrs);
            XMLUtils.createElement(handler, "ordre", String.valueOf(_order));

            // Informations sur le programme/la maquette
            _saxProgram(handler, program);
            _saxSubProgram(handler, subprogram);
            _saxYear(handler, containerYear);
            _saxParentCourse(handler, parentCourse);
            _saxCourseList(handler, list, listPosition);
            boolean aDesFils = course.hasCourseLists();
            XMLUtils.createElement(handler, "aDesFils", aDesFils ? "X" : "");
            // A "partage" element is only written when the course belongs to more than one course
            // list.
            _saxPartage(handler, course.getParentCourseLists().size());

            // Informations sur l'étape porteuse
            Container etape = _getEtapePorteuse(course, hierarchy);
            // "porte" is "X" only when this course's step holder has the same etpCode as the year
            // it is reached through in this walk.
            String porte = _getPorte(etape, containerYear);
            XMLUtils.createElement(handler, "porte", porte);
            XMLUtils.createElement(handler, "niveau", "niv" + level);
            XMLUtils.createElement(handler, "creationDate", DateUtils.zonedDateTimeToString(course.getCreationDate()));

            // Informations sur l'élément
            XMLUtils.createElement(handler, "codeApogee", (String) course.getValueOrDefault("elpCode", ""));
            XMLUtils.createElement(handler, "nature", _refTableHelper.getItemCode(course.getCourseType()));
            XMLUtils.createElement(handler, "libelleCourt", (String) course.getValueOrDefault("shortLabel", ""));
            XMLUtils.createElement(handler, "libelle", course.getTitle());
            XMLUtils.createElement(handler, "elpCode", course.getDisplayCode());
            _reportHelper.saxContentAttribute(handler, course, "campus", "campus");
            XMLUtils.createElement(handler, "ects", String.valueOf(course.getEcts()));
            String teachingActivity = _refTableHelper.getItemCode(course.getTeachingActivity());
            // Marks the course as an internship ("X") when its teaching activity code is "SA",
            // else empty.
            String stage = teachingActivity.equals("SA") ? "X" : "";
            XMLUtils.createElement(handler, "stage", stage);

            // Informations sur la période de l'élément
            Content period = Optional.of("period").map(course::<ContentValue>getValue).flatMap(ContentValue::getContentIfExists).orElse(null);
            if (period != null)
            {
                try
                {
                    String periodCode = Optional.of("code").map(period::<String>getValue).orElse("");
                    // The period type is resolved through a second content reference and falls
                    // back to an empty string when it is missing.
                    String periodTypeCode = Optional.ofNullable((ContentValue) period.getValue("type")).flatMap(ContentValue::getContentIfExists).map(c -> (String) c.getValue("code")).orElse("");

                    // A period code of "s10" is written as "s0"; every other code, including the
                    // empty string, is written unchanged.
                    XMLUtils.createElement(handler, "periode", "s10".equals(periodCode) ? "s0" : periodCode);
                    XMLUtils.createElement(handler, "periodeType", periodTypeCode);
                }
                catch (UnknownDaltaliaObjectException e)
                {
                    getLogger().error("Impossible de retrouver la période : {}", period, e);
                }
            }

            // Informations sur le composante
            _saxOrgUnit(handler, _getOrgUnit(course, hierarchy));

            // CodeAnu defaults to 0 and is written only when strictly positive, else as an empty
            // element.
            long codeAnu = (long) course.getValueOrDefault("CodeAnu", 0L);
            XMLUtils.createElement(handler, "CodeAnu", codeAnu > 0 ? String.valueOf(codeAnu) : "");
            // Charges are computed only on courses without course lists, so "calculCharges" is the
            // inverse of "aDesFils".
            XMLUtils.createElement(handler, "calculCharges", aDesFils ? "" : "X");

            // Formats the discipline as "[code] label", or just the label when the code is empty,
            // with the label in the course's language; empty when the course has no resolvable
            // discipline.
            String disciplineEnseignement = Optional.of("disciplineEnseignement").map(course::<ContentValue>getValue)
                    .flatMap(ContentValue::getContentIfExists).map(OdfReferenceTableEntry::new)
                    .map(entry -> {
                        final String code = entry.getCode();
                        return (StringUtils.isNotEmpty(code) ? "[" + code + "] " : "") + entry.getLabel(course.getLanguage());
                    }).orElse("");
            XMLUtils.createElement(handler, "discipline", disciplineEnseignement);

            // Only courses with no children in the tree get the step holder and the ids of their
            // course parts; these ids match the id attributes of the coursePart lines written by
            // _writeLines.
            if (lastLevel)
            {
                _saxStepHolder(handler, etape);
                XMLUtils.startElement(handler, "courseParts");
                for (CoursePart coursePart : course.getCourseParts())
                {
                    AttributesImpl attr = new AttributesImpl();
                    attr.addCDATAAttribute("id", coursePart.getId());
                    XMLUtils.createElement(handler, "coursePart", attr);
                }
                XMLUtils.endElement(handler, "courseParts");
            }

            XMLUtils.endElement(handler, "course");
            // The counter only moves when a course was actually written, so the "ordre" values
            // stay consecutive.
            _order++;
        }
    }

    private void _saxProgram(ContentHandler handler, Program program) throws SAXException
    {
        if (program != null)
        {
            AttributesImpl attrs = new AttributesImpl();
            attrs.addCDATAAttribute("id", program.getId());
            attrs.addCDATAAttribute("name", program.getName());
            XMLUtils.startElement(handler, "program", attrs);

            XMLUtils.createElement(handler, "title", program.getTitle());
            XMLUtils.createElement(handler, "code", program.getDisplayCode());

            // Lists each referenced org unit that still resolves as "Title (code)", joined by ",
            // "; references to missing contents are dropped.
            String orgUnit = Arrays.stream((ContentValue[]) program.getValue("orgUnit")).map(ContentValue::getContentIfExists).flatMap(Optional::stream)
                    .map(OrgUnit.class::cast).map(ou -> ou.getTitle() + " (" + ou.getDisplayCode() + ")").collect(Collectors.joining(", "));
            XMLUtils.createElement(handler, "orgUnits", orgUnit);

            XMLUtils.endElement(handler, "program");
        }
    }

    private void _saxSubProgram(ContentHandler handler, SubProgram subprogram) throws SAXException
    {
        if (subprogram != null)
        {
            AttributesImpl attrs = new AttributesImpl();
            attrs.addCDATAAttribute("id", subprogram.getId());
            attrs.addCDATAAttribute("name", subprogram.getName());
            XMLUtils.startElement(handler, "subProgram", attrs);

            XMLUtils.createElement(handler, "title", subprogram.getTitle());
            XMLUtils.createElement(handler, "code", subprogram.getDisplayCode());

            XMLUtils.endElement(handler, "subProgram");
        }
    }

    /**
     * Writes the year container, including its etpCode and vrsEtpCode (empty by default) and the
     * estimated number of students, which defaults to 0.
     */
    private void _saxYear(ContentHandler handler, Container container) throws SAXException
    {
        if (container != null)
        {
            AttributesImpl attrs = new AttributesImpl();
            attrs.addCDATAAttribute("id", container.getId());
            attrs.addCDATAAttribute("name", container.getName());
            XMLUtils.startElement(handler, "year", attrs);

            XMLUtils.createElement(handler, "title", container.getTitle());
            XMLUtils.createElement(handler, "code", container.getDisplayCode());
            XMLUtils.createElement(handler, "COD_ETP", (String) container.getValueOrDefault("etpCode", ""));
            XMLUtils.createElement(handler, "COD_VRS_ETP", (String) container.getValueOrDefault("vrsEtpCode", ""));
            XMLUtils.createElement(handler, "nbStudents", String.valueOf(container.getValueOrDefault("numberOfStudentsEstimated", 0)));

            XMLUtils.endElement(handler, "year");
        }
    }

    /**
     * Writes the display code of the course directly above, as "codeELPPere"; nothing is written
     * for courses at the top of a program.
     */
    private void _saxParentCourse(ContentHandler handler, Course parentCourse) throws SAXException
    {
        if (parentCourse != null)
        {
            AttributesImpl attrs = new AttributesImpl();
            attrs.addCDATAAttribute("id", parentCourse.getId());
            attrs.addCDATAAttribute("name", parentCourse.getName());
            XMLUtils.startElement(handler, "parentCourse", attrs);

            XMLUtils.createElement(handler, "codeELPPere", parentCourse.getDisplayCode());

            XMLUtils.endElement(handler, "parentCourse");
        }
    }

    /**
     * Writes the component and CIP codes of the course's org unit, each falling back to an empty
     * string when the attribute is absent.
     */
    private void _saxOrgUnit(ContentHandler handler, OrgUnit orgUnit) throws SAXException
    {
        if (orgUnit != null)
        {
            AttributesImpl attrs = new AttributesImpl();
            attrs.addCDATAAttribute("id", orgUnit.getId());
            XMLUtils.startElement(handler, "orgUnit", attrs);

            String codeComposante = Optional.ofNullable(orgUnit).map(o -> (String) o.getValue("codCmp")).orElse("");
            XMLUtils.createElement(handler, "codeComposante", codeComposante);

            String codeCIP = Optional.ofNullable(orgUnit).map(o -> (String) o.getValue("codCipApogee")).orElse("");
            XMLUtils.createElement(handler, "codeCIP", codeCIP);

            XMLUtils.endElement(handler, "orgUnit");
        }
    }

    /**
     * Example: year etpCode "E1" with step holder etpCode "E1" gives "X"; step holder "E2" gives
     * "". If either container is null or the year's etpCode is empty, the result is "".
     */
    private String _getPorte(Container etape, Container containerYear)
    {
        String porte = "";
        if (etape != null && containerYear != null)
        {
            String etpCode = (String) containerYear.getValueOrDefault("etpCode", "");
            if (StringUtils.isNotEmpty(etpCode))
            {
                porte = etpCode.equals(etape.getValueOrDefault("etpCode", ""))
                        ? "X"
                        : "";
            }
        }

        return porte;
    }

    /**
     * Resolves only the first referenced org unit. A reference that no longer resolves is logged
     * at info level and gives null. A course with several org units is logged at warn level but
     * still uses the first.
     */
    private OrgUnit _getOrgUnit(Course course, String hierarchy)
    {
        OrgUnit orgUnit = null;
        List<String> courseOrgUnits = course.getOrgUnits();

        if (!courseOrgUnits.isEmpty())
        {
            try
            {
                orgUnit = (OrgUnit) _resolver.resolveById(courseOrgUnits.get(0));
            }
            catch (UnknownDaltaliaObjectException e)
            { // la composante n'existe pas, on ne fait rien
                if (getLogger().isInfoEnabled())
                {
                    getLogger().info("La composante référencée par l'élément pédagogique {} ({}) n'a pas été trouvée.", _pilotageHelper.getDisplayablePath(hierarchy), course.getCode());
                }
            }

            if (courseOrgUnits.size() > 1 && getLogger().isWarnEnabled())
            {
                getLogger().warn("L'élément pédagogique {} ({}) référence plus d'une composante.", _pilotageHelper.getDisplayablePath(hierarchy), course.getCode());
            }
        }
        return orgUnit;
    }

    /**
     * The helper's status is used only to choose a log message; the container is returned whatever
     * the status, so every caller null-checks it.
     */
    private Container _getEtapePorteuse(Course course, String hierarchy)
    {
        Pair<PilotageHelper.StepHolderStatus, Container> stepHolder = _pilotageHelper.getStepHolder(course);

        switch (stepHolder.getKey())
        {
            case NO_YEAR:
                if (getLogger().isWarnEnabled())
                {
                    getLogger().warn("Impossible de trouver une nature de conteneur 'annee' pour l'élément pédagogique {} ({}).", _pilotageHelper.getDisplayablePath(hierarchy), course.getCode());
                }
                break;
            case NONE:
                if (getLogger().isInfoEnabled())
                {
                    getLogger().info("L'élément pédagogique {} ({}) n'est rattaché à aucune année.", _pilotageHelper.getDisplayablePath(hierarchy), course.getCode());
                }
                break;
            case MULTIPLE:
                if (getLogger().isInfoEnabled())
                {
                    getLogger().info("Impossible de définir une année porteuse unique sur l'élément pédagogique {} ({}).", _pilotageHelper.getDisplayablePath(hierarchy), course.getCode());
                }
                break;
            case WRONG_YEAR:
                if (getLogger().isInfoEnabled())
                {
                    getLogger().info("L'année porteuse {} n'est pas dans l'arborescence de l'élément pédagogique {} ({})", stepHolder.getValue().getTitle(), _pilotageHelper.getDisplayablePath(hierarchy), course.getCode());
                }
                break;
            default:
                break;
        }

        return stepHolder.getValue();
    }

    /**
     * Writes the list the course sits in, with its position among sibling lists as "displayName"
     * and its choice type as a one-letter code.
     */
    private void _saxCourseList(ContentHandler handler, CourseList list, Integer position) throws SAXException
    {
        if (list != null)
        {
            AttributesImpl attrs = new AttributesImpl();
            attrs.addCDATAAttribute("id", list.getId());
            attrs.addCDATAAttribute("name", list.getName());
            // Example: the second list under the same parent is shown as "Lst2".
            attrs.addCDATAAttribute("displayName", "Lst" + position);
            CourseList.ChoiceType typeList = list.getType();
            if (typeList != null)
            {
                // CHOICE is written as "X" with the minimum number of courses as "minmax",
                // MANDATORY as "O", OPTIONAL as "F"; a null type leaves out the type attribute.
                switch (typeList)
                {
                    case CHOICE:
                        attrs.addCDATAAttribute("type", "X");
                        attrs.addCDATAAttribute("minmax", _reportHelper.formatNumberToSax(list.getMinNumberOfCourses()));
                        break;
                    case MANDATORY:
                        attrs.addCDATAAttribute("type", "O");
                        break;
                    case OPTIONAL:
                        attrs.addCDATAAttribute("type", "F");
                        break;
                    default:
                        break;
                }
            }

            XMLUtils.createElement(handler, "courseList", attrs);
        }
    }

    /**
     * nbParents is the number of course lists that hold the course; a value of 0 or 1 writes
     * nothing.
     */
    private void _saxPartage(ContentHandler handler, long nbParents) throws SAXException
    {
        if (nbParents > 1)
        {
            AttributesImpl attrs = new AttributesImpl();
            attrs.addCDATAAttribute("occurrences", _reportHelper.formatNumberToSax(nbParents));

            XMLUtils.createElement(handler, "partage", attrs);
        }
    }

    /**
     * Writes the step holder's display code, etpCode, vrsEtpCode and title; only called for leaf
     * courses.
     */
    private void _saxStepHolder(ContentHandler handler, Container etape) throws SAXException
    {
        if (etape != null)
        {
            AttributesImpl attrs = new AttributesImpl();
            attrs.addCDATAAttribute("id", etape.getId());
            XMLUtils.startElement(handler, "stepHolder", attrs);
            XMLUtils.createElement(handler, "code", etape.getDisplayCode());
            XMLUtils.createElement(handler, "etpCode", (String) etape.getValueOrDefault("etpCode", ""));
            XMLUtils.createElement(handler, "vrsEtpCode", (String) etape.getValueOrDefault("vrsEtpCode", ""));
            XMLUtils.createElement(handler, "title", etape.getTitle());
            XMLUtils.endElement(handler, "stepHolder");
        }
    }

    private Map<Program, Object> _getStructure(OrgUnit rootOrgUnit, String lang, String catalog)
    {
        // Programs are ordered by title through the comparator; two programs it ranks equal share
        // one key, and the later put replaces the earlier.
        final Map<Program, Object> programTree = new TreeMap<>(ReportHelper.CONTENT_TITLE_COMPARATOR);

        // seules les composantes de premier ou de second niveau sont traitées
        if (rootOrgUnit.getParentOrgUnit() == null || rootOrgUnit.getParentOrgUnit().getParentOrgUnit() == null)
        {
            List<Program> programs = _odfHelper.getProgramsFromOrgUnit(rootOrgUnit, catalog, lang);

            for (Program program : programs)
            {
                // The program's course tree comes from the report helper as nested maps of program
                // items, which _saxCourseFromTree walks.
                Map<ProgramItem, Object> courses = _reportHelper.getCoursesFromContent(program);
                programTree.put(program, courses);
            }
        }
        return programTree;
    }

    /**
     * Writes one line per course part found in the cost data, in the cost data's key order;
     * entries that are not course parts are skipped.
     */
    private void _writeLines(ContentHandler handler, CostComputationData costData) throws SAXException
    {
        XMLUtils.startElement(handler, "courseParts");

        for (String contentId : costData.keySet())
        {
            ProgramItemData coursePartData = costData.get(contentId);
            if (coursePartData.isCoursePart())
            {
                // Ajout de l'élément
                CoursePart coursePart = (CoursePart) _resolver.resolveById(contentId);
                AttributesImpl attr = new AttributesImpl();
                attr.addCDATAAttribute("id", contentId);
                attr.addCDATAAttribute("name", coursePart.getName());
                XMLUtils.startElement(handler, "coursePart", attr);

                // ajout des données valeurs
                Map<String, String> calculatedCoursePart = getValues(coursePart, coursePartData);
                for (String columnName : calculatedCoursePart.keySet())
                {
                    XMLUtils.createElement(handler, columnName, calculatedCoursePart.get(columnName));
                }

                // Ajout des EqTD ventilées
                for (Entry<String, Double> proratedEqTD : coursePartData.getEqTD().getProratedEqTD().entrySet())
                {
                    AttributesImpl attrs = new AttributesImpl();
                    attrs.addCDATAAttribute("path", proratedEqTD.getKey());
                    XMLUtils.createElement(handler, "proratedEqTD", attrs, String.valueOf(proratedEqTD.getValue()));
                }

                // Ajout des effectifs
                for (Entry<String, Double> effective : coursePartData.getEffectives().getLocalEffectiveByPath().entrySet())
                {
                    AttributesImpl attrs = new AttributesImpl();
                    attrs.addCDATAAttribute("path", effective.getKey());
                    XMLUtils.createElement(handler, "effectif", attrs, String.valueOf(effective.getValue()));
                }

                // Ajout des EqTD totales
                for (Entry<String, Double> localEqTD : coursePartData.getEqTD().getLocalEqTD().entrySet())
                {
                    AttributesImpl attrs = new AttributesImpl();
                    attrs.addCDATAAttribute("path", localEqTD.getKey());
                    XMLUtils.createElement(handler, "localEqTD", attrs, String.valueOf(localEqTD.getValue()));
                }

                // Fin de l'élément
                XMLUtils.endElement(handler, "coursePart");
            }
        }

        XMLUtils.endElement(handler, "courseParts");
    }

    /**
     * Writes one column per year reached from the costed course parts, in first-seen order.
     */
    private void _writeColumns(ContentHandler handler, CostComputationData costData) throws SAXException
    {
        XMLUtils.startElement(handler, "columns");

        for (Container yearToDisplay : _getYearsToDisplay(costData))
        {
            _writeColumn(handler, yearToDisplay);
        }

        XMLUtils.endElement(handler, "columns");
    }

    /**
     * The column text is the year's display code, with its id and name as attributes.
     */
    private void _writeColumn(ContentHandler handler, Container year) throws SAXException
    {
        AttributesImpl attrs = new AttributesImpl();
        attrs.addCDATAAttribute("id", year.getId());
        attrs.addCDATAAttribute("name", year.getName());
        XMLUtils.createElement(handler, "column", attrs, this._getDisplayCode(year));
    }

    private Set<Container> _getYearsToDisplay(CostComputationData costData)
    {
        // For each course part in the cost data, takes every course holding it and every step of
        // those courses. The LinkedHashSet keeps each year once, in the order first met.
        return costData.entrySet().stream()
                .filter(entry -> entry.getValue().isCoursePart())
                .map(Entry::getKey)
                .map(_resolver::resolveById).map(CoursePart.class::cast)
                .map(CoursePart::getCourses)
                .flatMap(Collection::stream)
                .map(_pilotageHelper::getSteps)
                .flatMap(Collection::stream)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private String _getDisplayCode(Container container)
    {
        // Picks the first non-empty of: "anneePorteuse"; etpCode, with "-" and vrsEtpCode appended
        // when that is set; "code"; else "". Example: etpCode "E1" with vrsEtpCode "2" gives
        // "E1-2", and with no vrsEtpCode gives "E1".
        return _getValueOrNull(container, "anneePorteuse")
                .or(() -> _getValueOrNull(container, "etpCode")
                        .map(code -> code + _getValueOrNull(container, "vrsEtpCode").map(c -> "-" + c).orElse(StringUtils.EMPTY)))
                .or(() -> _getValueOrNull(container, "code"))
                .orElse(StringUtils.EMPTY);
    }

    private Optional<String> _getValueOrNull(Content content, String attributeName)
    {
        // Returns an empty Optional both when the attribute is missing and when it is an empty
        // string, which lets the fallbacks above move on.
        return Optional.of(content).map(c -> (String) c.getValue(attributeName)).filter(StringUtils::isNotEmpty);
    }

    /**
     * Builds the column-name to text map for one course part line, using two-digit formatting for
     * numbers; each section is skipped when its cost data is null.
     */
    private Map<String, String> getValues(CoursePart coursePart, ProgramItemData programItemData)
    {
        Map<String, String> values = new HashMap<>();
        values.put("titre", coursePart.getTitle());
        values.put("code", coursePart.getCode());
        values.put("nature", _refTableHelper.getItemCode(coursePart.getNature()));
        values.put("volumeHoraire", ReportHelper.FORMAT_2_DIGITS.format(coursePart.getNumberOfHours()));
        Course courseHolder = coursePart.getCourseHolder();
        if (courseHolder == null)
        {
            // A course part without a holder course gets no "elpPorteur" value and only a warning.
            getLogger().warn("Les heures d'enseignement '{}' ({}) n'ont plus d'ELP porteur.", coursePart.getTitle(), coursePart.getCode());
        }
        else
        {
            values.put("elpPorteur", courseHolder.getDisplayCode());
        }

        Effectives effectives = programItemData.getEffectives();
        if (effectives != null)
        {
            values.put("effectifCalcule", effectives.getComputedEffective().map(ReportHelper.FORMAT_2_DIGITS::format).orElse(StringUtils.EMPTY));
            values.put("effectifPrevisionnel", effectives.getEstimatedEffective().map(ReportHelper.FORMAT_2_DIGITS::format).orElse(StringUtils.EMPTY));
        }


        NormDetails normDetails = programItemData.getNormDetails();
        if (normDetails != null)
        {
            values.put("effectifMax", Optional.of(normDetails).map(NormDetails::getEffectiveMax).map(ReportHelper.FORMAT_2_DIGITS::format).orElse(StringUtils.EMPTY));
            values.put("effectifMinSup", Optional.of(normDetails).map(NormDetails::getEffectiveMinSup).map(ReportHelper.FORMAT_2_DIGITS::format).orElse(StringUtils.EMPTY));
            values.put("norme", normDetails.getNormLabel());
        }

        Groups groups = programItemData.getGroups();
        if (groups != null)
        {
            values.put("groupesCalcules", ReportHelper.FORMAT_2_DIGITS.format(groups.getComputedGroups()));
            Long groupsToOpen = groups.getGroupsToOpen();
            // Groups to open are only written when set, while computed groups are always written
            // when groups exist.
            if (groupsToOpen != null)
            {
                values.put("groupesAOuvrir", ReportHelper.FORMAT_2_DIGITS.format(groupsToOpen));
            }
        }

        EqTD eqTD = programItemData.getEqTD();
        if (eqTD != null)
        {
            values.put("eqTDTotal", ReportHelper.FORMAT_2_DIGITS.format(eqTD.getGlobalEqTD()));
        }

        // Drops entries whose value is null, such as a missing title or norm label, so no element
        // is written for them.
        values.values().removeIf(Objects::isNull);
        return values;
    }

}
