/*
 * Builds the 'Volume horaire' spreadsheet report for an organisation unit. It collects the UE
 * courses found by walking down from the unit's programs, stopping at each UE, and computes each
 * UE's cells and per-nature hour figures once. It then walks the program trees again and writes
 * one SAX line per UE occurrence, together with its structural context. Hour figures are a
 * weighted average and an unweighted total, with weights taken from course-list types: mandatory
 * counts 1, a choice counts minimum over size, and optional lists add nothing. The nature ids held
 * in fields are set at the start of _saxOrgUnit and must be in place before the collection and
 * traversal methods run.
 */
package org.daltalia.plugins.odfpilotage.report.impl;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.daltalia.cms.data.ContentValue;
import org.daltalia.cms.repository.Content;
import org.daltalia.odf.ProgramItem;
import org.daltalia.odf.course.Course;
import org.daltalia.odf.courselist.CourseList;
import org.daltalia.odf.coursepart.CoursePart;
import org.daltalia.odf.enumeration.OdfReferenceTableEntry;
import org.daltalia.odf.orgunit.OrgUnit;
import org.daltalia.odf.program.Container;
import org.daltalia.odf.program.Program;
import org.daltalia.odf.program.SubProgram;
import org.daltalia.plugins.odfpilotage.helper.PilotageHelper;
import org.daltalia.plugins.repository.UnknownDaltaliaObjectException;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Report 'Volume horaire'.
 */
public class VolumeHoraireReport extends AbstractReport
{
    /** Matching between course list types and their labels */
    private static final Map<CourseList.ChoiceType, String> __COURSELIST_TYPE_2_LABEL = ImmutableMap.of(
            CourseList.ChoiceType.MANDATORY, "Obligatoire", 
            CourseList.ChoiceType.OPTIONAL, "Facultatif", 
            CourseList.ChoiceType.CHOICE, "A choix");
    
    /**
     * Reference-table ids of the semester container nature, the year container nature and the UE
     * course nature. They are reset on every _saxOrgUnit call and are null when the code is not
     * found, in which case no container or course can match them.
     */
    private String _natureSemester;
    private String _natureYear;
    private String _natureUE;

    @Override
    public String getType(Map<String, String> reportParameters, boolean shortName)
    {
        return "volumehoraire";
    }

    @Override
    public String getDefaultOutputFormat()
    {
        return "xls";
    }

    @Override
    public Set<String> getSupportedOutputFormats()
    {
        return Set.of("xls");
    }

    /**
     * The calculation and the org unit lookup run outside the try block, so a failure there
     * propagates out of the method instead of being logged below.
     */
    @Override
    protected void _saxOrgUnit(ContentHandler handler, String catalog, String lang, String orgUnitId, Map<String, String> reportParameters)
    {
        // Initialize the natures
        _natureYear = _odfHelper.getYearId().orElse(null);
        // getItemFromCode may return null; the Optional turns that into a null id rather than a
        // failure.
        _natureSemester = Optional.ofNullable(_refTableHelper.getItemFromCode("odf-enumeration.ContainerNature", "semestre")).map(OdfReferenceTableEntry::getId).orElse(null);
        _natureUE = Optional.ofNullable(_refTableHelper.getItemFromCode("odf-enumeration.CourseNature", "UE")).map(OdfReferenceTableEntry::getId).orElse(null);
        
        OrgUnit orgUnit = _resolver.resolveById(orgUnitId);
        List<Program> selectedPrograms = _odfHelper.getProgramsFromOrgUnit(orgUnit, catalog, lang);

        // Do the calculation once
        Map<String, Map<String, String>> calculatedElps = _volumeHoraire(selectedPrograms);
        
        try
        {
            handler.startDocument();
            
            AttributesImpl attrs = new AttributesImpl();
            // With shortName true, getType gives "volumehoraire", which becomes the report's type
            // attribute.
            attrs.addCDATAAttribute("type", getType(reportParameters, true));
            XMLUtils.startElement(handler, "report", attrs);
            
            // The natures are written before the lines element, so they come ahead of every row.
            _reportHelper.saxNaturesEnseignement(handler, getLogger());
    
            XMLUtils.startElement(handler, "lines");
            // Each program is walked separately, so a UE reached by several paths gets a line for
            // every path, and all those lines read the same precomputed entry.
            for (Program program : selectedPrograms)
            {
                _saxUEsForProgram(handler, program, calculatedElps);
            }
            XMLUtils.endElement(handler, "lines");
    
            XMLUtils.endElement(handler, "report");
            
            handler.endDocument();
        }
        catch (Exception e)
        {
            // The exception is logged and not rethrown, so the handler may be left holding an
            // unfinished document.
            getLogger().error("An error occured while generating 'Volume horaire' report for orgunit '{}'", orgUnit.getTitle(), e);
        }
    }
    
    /**
     * Maps each collected UE id to a flat cell map holding descriptive fields plus
     * 'nbHours#<nature>#average' and 'nbHours#<nature>#total' keys, which _saxUE later splits back
     * into attributes.
     */
    private Map<String, Map<String, String>> _volumeHoraire(List<Program> programs)
    {
        Map<String, Map<String, String>> calculatedElps = new HashMap<>();
        Set<Course> courses = _getUEsFromPrograms(programs);
        
        for (Course course : courses)
        {
            String coursePrefix = course.getTitle();
            getLogger().info("[{}] Calcul des volumes horaires...", coursePrefix);

            // Get Nb hours by nature
            Map<String, Pair<Double, Double>> volumesByNature = _calculVolumeByEnseignement(course, 1);
    
            Map<String, String> ueData = new HashMap<>();
            ContentValue periodValue = course.getValue("period");
            // The period cells are left out when the course has no period, and also when resolving
            // it fails, which is logged rather than rethrown.
            if (periodValue != null)
            {
                try
                {
                    Content period = periodValue.getContent();
                    // Keeps the code of the period's type reference entry; an absent or
                    // unresolvable type gives an empty string.
                    String periodType = Optional.ofNullable(period.<ContentValue> getValue("type")).flatMap(ContentValue::getContentIfExists)
                            .map(OdfReferenceTableEntry::new).map(OdfReferenceTableEntry::getCode).orElse("");
                    ueData.put("periode", period.getTitle());
                    ueData.put("typePeriode", periodType);
                }
                catch (UnknownDaltaliaObjectException e)
                {
                    getLogger().error("Impossible de retrouver la période : {}", periodValue, e);
                }
            }
            ueData.put("code", course.getDisplayCode());
            ueData.put("codeELP", course.<String> getValueOrDefault("elpCode", ""));
            ueData.put("shortLabel", course.<String> getValueOrDefault("shortLabel", ""));
            ueData.put("title", course.getTitle());
            Double ects = course.getValue("ects");
            // A missing ECTS value becomes an empty cell rather than "null".
            ueData.put("ects", ects == null ? "" : String.valueOf(ects));
            // Is Shared
            Set<Container> steps = _pilotageHelper.getSteps(course);
            // Set to 'X' when the course sits under more than one step, otherwise left empty.
            ueData.put("isShared", steps.size() > 1 ? "X" : "");
            Pair<PilotageHelper.StepHolderStatus, Container> stepHolder = _pilotageHelper.getStepHolder(course);
            // Only a single step holder is recorded; any other status leaves no stepHolder key, so
            // the line gets no stepHolder element.
            if (stepHolder.getKey().equals(PilotageHelper.StepHolderStatus.SINGLE))
            {
                ueData.put("stepHolder", _getStepHolder(stepHolder.getValue()));
            }
            
            // Fill volumes hours for this UE
            for (String nature : volumesByNature.keySet())
            {
                Pair<Double, Double> volumes = volumesByNature.get(nature);
                // The average already carries the weights of the UE's own nested lists; _saxUE
                // multiplies it again by the weight of the list that holds the UE in the
                // structure.
                ueData.put("nbHours#" + nature + "#average", String.valueOf(volumes.getLeft()));
                ueData.put("nbHours#" + nature + "#total", String.valueOf(volumes.getRight()));
            }
    
            calculatedElps.put(course.getId(), ueData);
        }
        return calculatedElps;
    }
    
    /**
     * Encodes the holder as 'displayCode#[etp-vrs] title', with the bracket part present only when
     * at least one code is non-empty. For example, codes E1 and V2 give 'C#[E1-V2] Title';
     * _stepHolderToSAX splits on '#' to recover code and title.
     */
    private String _getStepHolder(Container stepHolder)
    {
        StringBuilder stepHolderAsString = new StringBuilder(stepHolder.getDisplayCode()).append("#");
        
        List<String> etpCodes = new ArrayList<>();
        
        // The raw value is cast to String, and empty codes are dropped so they add no stray
        // hyphen.
        Optional.ofNullable(stepHolder.getValue("etpCode"))
            .map(String.class::cast)
            .filter(StringUtils::isNotEmpty)
            .ifPresent(etpCodes::add);
        
        Optional.ofNullable(stepHolder.getValue("vrsEtpCode"))
            .map(String.class::cast)
            .filter(StringUtils::isNotEmpty)
            .ifPresent(etpCodes::add);
        
        if (!etpCodes.isEmpty())
        {
            stepHolderAsString.append("[").append(StringUtils.join(etpCodes, "-")).append("] ");
        }
        
        stepHolderAsString.append(stepHolder.getTitle());
        
        return stepHolderAsString.toString();
    }

    /**
     * The LinkedHashSet keeps a UE reached from several programs or paths only once, in
     * first-encounter order, so its figures are computed a single time.
     */
    private Set<Course> _getUEsFromPrograms(List<Program> programs)
    {
        Set<Course> courses = new LinkedHashSet<>();
        
        // Without a UE nature id nothing can match, so the set stays empty and the report gets no
        // lines.
        if (_natureUE != null)
        {
            programs.forEach(program -> {
                courses.addAll(_getCoursesForProgramItem(program));
            });
        }
        return courses;
    }
    
    /**
     * A depth-first walk that stops at the first UE on each branch. A UE's own children are not
     * searched, so a UE nested under another UE is not collected through that path.
     */
    private List<Course> _getCoursesForProgramItem(ProgramItem programItem)
    {
        List<Course> courses = new ArrayList<>();

        if (programItem instanceof Course && _natureUE.equals(((Course) programItem).getCourseType()))
        {
            courses.add((Course) programItem);
        }
        else
        {
            _odfHelper.getChildProgramItems(programItem).forEach(child -> {
                courses.addAll(_getCoursesForProgramItem(child));
            });
        }
        
        return courses;
    }
    
    /**
     * Adds the hours of each course in the list into volumesByNature, which is modified in place
     * and returned, so successive lists of one course accumulate into the same map.
     */
    private Map<String, Pair<Double, Double>> _calculVolumeByEnseignement(CourseList courseList, float initialWeight, Map<String, Pair<Double, Double>> volumesByNature)
    {
        Map<String, Pair<Double, Double>> volumes = volumesByNature;
        
        CourseList.ChoiceType courseListType = courseList.getType();

        // A list without a type contributes nothing and only logs.
        if (courseListType == null)
        {
            getLogger().error("The list '{}' ({}) doesn't have a valid type.", courseList.getTitle(), courseList.getCode());
        }
        else if (!courseListType.equals(CourseList.ChoiceType.OPTIONAL) && courseList.hasCourses())
        {
            // Weights multiply down the tree. For example, weight 1 times a choice of 2 among 4
            // gives 0.5, and a nested choice of 1 among 2 below it gives 0.25.
            float weight = initialWeight * _getWeight(courseList);
            
            // A zero weight, such as a choice list whose minimum is 0, skips its courses entirely,
            // so their totals are not counted either.
            if (weight > 0F)
            {
                for (Course course : courseList.getCourses())
                {
                    Map<String, Pair<Double, Double>> courseVolumes = _calculVolumeByEnseignement(course, weight);
                    
                    for (String nature : courseVolumes.keySet())
                    {
                        Pair<Double, Double> courseVolume = courseVolumes.getOrDefault(nature, Pair.of(0d, 0d));
                        Pair<Double, Double> volume = volumes.getOrDefault(nature, Pair.of(0d, 0d));
                        // Both members are summed: left adds weighted hours and right adds raw
                        // hours. So a choice of 1 among 2 courses of 10 hours each gives 5+5=10
                        // average and 10+10=20 total.
                        volumes.put(nature, Pair.of(courseVolume.getLeft() + volume.getLeft(), courseVolume.getRight() + volume.getRight()));
                    }
                }
            }
        }

        return volumes;
    }

    /**
     * Gives the weight of one list: 1 for mandatory, minimum over course count for a choice, and 0
     * for optional, empty or other lists. The float cast on the numerator avoids integer division,
     * so 1 of 3 gives about 0.333 instead of 0. Both callers check the type for null first, since
     * a null type would fail at equals.
     */
    private float _getWeight(CourseList courseList)
    {
        CourseList.ChoiceType courseListType = courseList.getType();

        if (!courseListType.equals(CourseList.ChoiceType.OPTIONAL) && courseList.hasCourses())
        {
            if (courseListType.equals(CourseList.ChoiceType.MANDATORY))
            {
                return 1;
            }
            else if (courseListType.equals(CourseList.ChoiceType.CHOICE))
            {
                return (float) courseList.getMinNumberOfCourses() / courseList.getCourses().size();
            }
        }
        
        return 0;
    }

    /**
     * A course with lists takes its figures only from those lists and ignores its own parts. A
     * leaf course sums its parts per nature and returns (hours × weight, hours), and a course with
     * neither lists nor parts yields an empty map.
     */
    private Map<String, Pair<Double, Double>> _calculVolumeByEnseignement(Course course, float weight)
    {
        Map<String, Pair<Double, Double>> volumesByNature = new HashMap<>();
        
        if (course.hasCourseLists())
        {
            for (CourseList courseList : course.getCourseLists())
            {
                volumesByNature = _calculVolumeByEnseignement(courseList, weight, volumesByNature);
            }
        }
        else
        {
            Map<String, Double> volumes = new HashMap<>();
    
            
            for (CoursePart coursePart : course.getCourseParts())
            {
                String nature = coursePart.getNature();
                
                double nbHours = coursePart.getNumberOfHours();
    
                // Parts of the same nature add up; for example, two CM parts of 12 and 8 hours
                // give 20.
                volumes.put(nature, volumes.getOrDefault(nature, 0d) + nbHours);
            }
    
            for (String nature : volumes.keySet())
            {
                Double nbHours = volumes.get(nature);
                
                volumesByNature.put(nature, Pair.of(nbHours * weight, nbHours));
            }
        }
        
        return volumesByNature;
    }

    /**
     * Starts SAX events for a program (and those for all of its children).
     * Defines the first level of structure information (program).
     * @param handler the SAX handler to use.
     * @param program the program to iterate.
     * @param calculatedElps data to get (we're already computed them)
     * @throws SAXException if an error occurs.
     */
    private void _saxUEsForProgram(ContentHandler handler, Program program, Map<String, Map<String, String>> calculatedElps) throws SAXException
    {
        // Each program starts with empty structure data and a weight of 1.
        _saxUEsWithStructure(handler, program, new HashMap<>(), calculatedElps, 1f);
    }

    /**
     * Iterate program to sax only UE, sax structure too
     * @param handler the SAX handler to use.
     * @param programItem the program item to iterate.
     * @param structureData the structure data gathered for ancestor items.
     * @param calculatedElps data to get (we're already computed them)
     * @param weight the weight of the current program item.
     * @throws SAXException if an error occurs.
     */
    private void _saxUEsWithStructure(ContentHandler handler, ProgramItem programItem, Map<String, String> structureData, Map<String, Map<String, String>> calculatedElps, float weight) throws SAXException
    {
        // The map is copied so that entries added here reach only this item's descendants, not its
        // siblings.
        Map<String, String> currentStructureData = new HashMap<>(structureData);
        
        String title = ((Content) programItem).getTitle();
        
        if (programItem instanceof Program)
        {
            currentStructureData.put("program", title);
            
            Program program = (Program) programItem;
            String degree = _refTableHelper.getItemLabel(program.getDegree(), program.getLanguage());
            currentStructureData.put("degree", degree);
        }
        else if (programItem instanceof SubProgram)
        {
            currentStructureData.put("parcours", title);
        }
        else if (programItem instanceof Container)
        {
            Container container = (Container) programItem;
            String containerNature = container.getNature();
            // Semester and year are matched against the ids read in _saxOrgUnit; a container of
            // any other nature adds no cell but is still descended.
            if (containerNature.equals(_natureSemester))
            {
                currentStructureData.put("semestre", title);
            }
            else if (containerNature.equals(_natureYear))
            {
                currentStructureData.put("annee", title);
                currentStructureData.put("etpCode", container.<String> getValueOrDefault("etpCode", ""));
                currentStructureData.put("vrsEtpCode", container.<String> getValueOrDefault("vrsEtpCode", ""));
            }
        }
        else if (programItem instanceof CourseList)
        {
            // Only the outermost list on the path sets the list type and multiplies the weight;
            // deeper lists keep the inherited label and weight.
            if (!currentStructureData.containsKey("listType"))
            {
                CourseList courseList = (CourseList) programItem;
                CourseList.ChoiceType courseListType = courseList.getType();
                
                if (courseListType == null)
                {
                    getLogger().error("The course list '{}' hasn't a type.", title);
                }
                else
                {
                    String courseListTypeTraduction = __COURSELIST_TYPE_2_LABEL.get(courseListType);
                    
                    if (courseListTypeTraduction == null)
                    {
                        getLogger().error("Invalid course list type '{}' for '{}'.", courseListType, title);
                    }
                    else
                    {
                        currentStructureData.put("listType", courseListTypeTraduction);
                    }
                    
                    // The weight is applied whenever the type is known, even when no label was
                    // found for it.
                    weight = weight * _getWeight((CourseList) programItem);
                }
            }
        }
        else if (programItem instanceof Course)
        {
            Course course = (Course) programItem;
            
            // CodeAnu comes from the first course on the path, and nested courses inherit it; a
            // missing value becomes an empty string.
            if (!currentStructureData.containsKey("CodeAnu"))
            {
                String codeAnu = Optional.ofNullable(course.getValue("CodeAnu")).map(codeAsLong -> String.valueOf(codeAsLong)).orElse("");
                currentStructureData.put("CodeAnu", codeAnu);
            }

            Map<String, String> ueData = calculatedElps.get(course.getId());
            
            // Only courses collected as UEs have an entry; other courses produce no line, but
            // their children are still walked.
            if (ueData != null)
            {
                _saxUE(handler, currentStructureData, ueData, weight);
            }
        }

        // The walk continues below UEs as well, passing down the accumulated structure and weight.
        for (ProgramItem child : _odfHelper.getChildProgramItems(programItem))
        {
            _saxUEsWithStructure(handler, child, currentStructureData, calculatedElps, weight);
        }
    }

    /**
     * Writes one line element, with the structure cells first and then the UE cells, each as an
     * element named by its map key. Both maps are HashMaps, so the order of cells within a line is
     * not fixed.
     */
    private void _saxUE(ContentHandler handler, Map<String, String> structureData, Map<String, String> ueData, float weight) throws SAXException
    {
        
        XMLUtils.startElement(handler, "line");
        
        for (Map.Entry<String, String> cell : structureData.entrySet())
        {
            XMLUtils.createElement(handler, cell.getKey(), cell.getValue());
        }

        for (Map.Entry<String, String> cell : ueData.entrySet())
        {
            String key = cell.getKey();
            if ("stepHolder".equals(key))
            {
                _stepHolderToSAX(handler, cell.getValue());
            }
            else if (key.startsWith("nbHours#"))
            {
                AttributesImpl cellAttrs = new AttributesImpl();

                // For example, 'nbHours#CM#average' yields an element named nbHours with nature CM
                // and type average.
                String[] tokens = key.split("#");
                
                key = tokens[0];
                
                cellAttrs.addCDATAAttribute("nature", tokens[1]);
                cellAttrs.addCDATAAttribute("type", tokens[2]);
                
                // Only the average is scaled by the structural weight: a stored 20.0 with weight
                // 0.5 gives 10.0, while the total stays as stored.
                String value = tokens[2].equals("average") ? String.valueOf(Double.parseDouble(cell.getValue()) * weight) : cell.getValue();
                
                XMLUtils.createElement(handler, key, cellAttrs, value);
            }
            else
            {
                XMLUtils.createElement(handler, key, cell.getValue());
            }
        }
        
        XMLUtils.endElement(handler, "line");
    }
    
    /**
     * Reverses _getStepHolder: the part before the first '#' becomes the code, and the next part,
     * including any bracketed etp codes, becomes the title.
     */
    private void _stepHolderToSAX(ContentHandler handler, String stepAsString) throws SAXException
    {
        XMLUtils.startElement(handler, "stepHolder");
        
        String[] tokens = stepAsString.split("#");

        XMLUtils.createElement(handler, "code", tokens[0]);
        XMLUtils.createElement(handler, "title", tokens[1]);

        XMLUtils.endElement(handler, "stepHolder");
    } 
}
