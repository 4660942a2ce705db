package org.daltalia.plugins.odfsync.apogee.ws;

import gouv.education.apogee.commun.client.ws.creationse.CreationSEMetierServiceInterface;
import gouv.education.apogee.commun.client.ws.creationse.CreationSEMetierServiceInterfaceServiceLocator;
import gouv.education.apogee.commun.transverse.dto.offreformation.creerse.CentreInsPedagogiDTO;
import gouv.education.apogee.commun.transverse.dto.offreformation.creerse.CentreInsPedagogiDTO2;
import gouv.education.apogee.commun.transverse.dto.offreformation.creerse.CmpHabiliteeVdiDTO;
import gouv.education.apogee.commun.transverse.dto.offreformation.creerse.ComposanteCGEDTO;
import gouv.education.apogee.commun.transverse.dto.offreformation.creerse.DiplomeDTO;
import gouv.education.apogee.commun.transverse.dto.offreformation.creerse.ElementPedagogiDTO4;
import gouv.education.apogee.commun.transverse.dto.offreformation.creerse.ElementPedagogiDTO6;
import gouv.education.apogee.commun.transverse.dto.offreformation.creerse.EtapeDTO;
import gouv.education.apogee.commun.transverse.dto.offreformation.creerse.LienVetElpLseDTO;
import gouv.education.apogee.commun.transverse.dto.offreformation.creerse.ListeElementPedagogiDTO3;
import gouv.education.apogee.commun.transverse.dto.offreformation.creerse.Nullable2Int;
import gouv.education.apogee.commun.transverse.dto.offreformation.creerse.Nullable3Int;
import gouv.education.apogee.commun.transverse.dto.offreformation.creerse.NullableDecimal;
import gouv.education.apogee.commun.transverse.dto.offreformation.creerse.NullableInt;
import gouv.education.apogee.commun.transverse.dto.offreformation.creerse.RegimeDTO;
import gouv.education.apogee.commun.transverse.dto.offreformation.creerse.VdiFractionnerVetDTO;
import gouv.education.apogee.commun.transverse.dto.offreformation.creerse.VersionDiplomeDTO;
import gouv.education.apogee.commun.transverse.dto.offreformation.creerse.VersionEtapeDTO;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Stream;

import org.daltalia.cms.data.ContentDataHelper;
import org.daltalia.cms.data.ContentValue;
import org.daltalia.cms.repository.Content;
import org.daltalia.core.util.HttpUtils;
import org.daltalia.odf.course.Course;
import org.daltalia.odf.courselist.CourseList;
import org.daltalia.odf.orgunit.OrgUnit;
import org.daltalia.odf.program.Container;
import org.daltalia.odf.program.SubProgram;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.runtime.config.Config;
import org.daltalia.runtime.plugin.component.AbstractLogEnabled;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.lang3.StringUtils;

/**
 * Service to call Apogee's web services.
 */
public class ApogeeWS extends AbstractLogEnabled implements Serviceable, Component
{
    /** Avalon Role */
    public static final String ROLE = ApogeeWS.class.getName();

    /** Daltalia resolver */
    protected DaltaliaObjectResolver _resolver;
    
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        // Used to resolve referenced contents and org units. It must be set before any create
        // method runs.
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
    }

    /**
     * Initializes a new Apogee CreationSEMetierService
     * @return the service
     * @throws javax.xml.rpc.ServiceException if an error occurs
     */
    public CreationSEMetierServiceInterface getCreationService() throws javax.xml.rpc.ServiceException
    {
        // read the service endpoint from configuration
        String wsURL = HttpUtils.sanitize((String) Config.getInstance().getValue("apogee.ws.url"));
        // Each call builds a new locator and stub. The overloads without a service argument
        // therefore create one per operation. Pass a shared stub when chaining several calls.
        CreationSEMetierServiceInterfaceServiceLocator locator = new CreationSEMetierServiceInterfaceServiceLocator();
        locator.setCreationSEMetierEndpointAddress(wsURL);
        return locator.getCreationSEMetier();
    }

    /**
     * Call create DIP on Apogee
     * @param content The content to push
     * @param title The title of the content
     * @param codDip The Apogee DIP id
     * @throws RemoteException if the synchronization goes wrong
     * @throws javax.xml.rpc.ServiceException if the synchronization goes wrong
     */
    public void createDIP(Content content, String title, String codDip) throws RemoteException, javax.xml.rpc.ServiceException
    {
        // Convenience overload that builds a fresh service stub. The same pattern applies to every
        // create method below.
        createDIP(content, title, codDip, getCreationService());
    }

    /**
     * Call create DIP on Apogee
     * @param content The content to push
     * @param title The title of the content
     * @param codDip The Apogee DIP id
     * @param creationSEMetierServiceInterface The service to use
     * @throws RemoteException if the synchronization goes wrong
     */
    public void createDIP(Content content, String title, String codDip, CreationSEMetierServiceInterface creationSEMetierServiceInterface) throws RemoteException
    {
        // A null, empty or whitespace-only title falls back to the content title.
        String computedTitle = StringUtils.isNotBlank(title) ? title : content.getTitle();
        
        DiplomeDTO dip = new DiplomeDTO();
        dip.setCodDip(codDip); // Unique code of the DIP
        dip.setLibDip(computedTitle); // Full title of the DIP, Example Sciences et techniques des activités physiques et sportives 
        // StringUtils.substring clamps the end index and returns null for null. A 36-character
        // title such as "Sciences et techniques des activités" becomes "Sciences et techniques d",
        // and shorter titles pass through whole.
        dip.setLicDip(StringUtils.substring(computedTitle, 0, 24)); // Small title of the DIP, Example "STAPS"

        // educationKind and degree must reference existing contents, because their codeApogee is
        // read after resolving them.
        String educationKindId = ContentDataHelper.getContentIdFromContentData(content, "educationKind");
        Content educationKindContent = (Content) _resolver.resolveById(educationKindId);
        dip.setCodNdi((String) educationKindContent.getValue("codeApogee")); // Code of the type of DIP ("DUT","Licence",...)
        // The path reads codeApogee through the cycleApogee reference. An unset reference or code
        // sends null.
        dip.setCodCycle((String) content.getValue("cycleApogee/codeApogee")); // Code of the cycle of these DIP
        String degreeCodeId = ContentDataHelper.getContentIdFromContentData(content, "degree");
        Content degreeContent = (Content) _resolver.resolveById(degreeCodeId);
        dip.setCodTypDip((String) degreeContent.getValue("codeApogee")); // Code of degree of the DIP

        creationSEMetierServiceInterface.creerDIP(dip);
    }

    /**
     * Call create VDI on Apogee
     * @param content The content to push
     * @param title The title of the content
     * @param codDip The apogee DIP id
     * @param versionDIP The apogee VDI id
     * @throws RemoteException if the synchronization goes wrong
     * @throws javax.xml.rpc.ServiceException if the synchronization goes wrong
     */
    public void createVDI(Content content, String title, String codDip, Long versionDIP) throws RemoteException, javax.xml.rpc.ServiceException
    {
        createVDI(content, title, codDip, versionDIP, getCreationService());
    }

    /**
     * Call create VDI on Apogee
     * @param content The content to push
     * @param title The title of the content
     * @param codDip The apogee DIP id
     * @param versionDIP The apogee VDI id
     * @param creationSEMetierServiceInterface The service to use
     * @throws RemoteException if the synchronization goes wrong
     */
    public void createVDI(Content content, String title, String codDip, Long versionDIP, CreationSEMetierServiceInterface creationSEMetierServiceInterface) throws RemoteException
    {
        String computedTitle = StringUtils.isNotBlank(title) ? title : content.getTitle();
        
        VersionDiplomeDTO vdi = new VersionDiplomeDTO();
        vdi.setCodDip(codDip); // Unique code of the DIP
        // versionDIP must be non-null. Long.intValue keeps only the low 32 bits, so values outside
        // the int range change.
        vdi.setCodVersionDip(new NullableInt( (int) versionDIP.intValue())); // Unique version code of the DIP
        vdi.setLicVersionDip(StringUtils.substring(computedTitle, 0, 24)); // Small title of the VDI
        LocalDate startRecruitmentDate = (LocalDate) content.getValue("start-date-recruitment");
        LocalDate endRecruitmentDate = (LocalDate) content.getValue("end-date-recruitment");
        // The four date attributes must be set. Only the year number is sent, as a decimal string,
        // and month and day are dropped.
        vdi.setDebutRecrutement(String.valueOf(startRecruitmentDate.getYear())); // Start date of the recruitment ("yyyy")
        vdi.setFinRecrutement(String.valueOf(endRecruitmentDate.getYear())); //  End date of the recruitment ("yyyy")
        LocalDate startValidationDate = (LocalDate) content.getValue("start-date-validation");
        LocalDate endValidationDate = (LocalDate) content.getValue("end-date-validation");
        vdi.setDebutValidation(String.valueOf(startValidationDate.getYear())); // Start date of the registration ("yyyy")
        vdi.setFinValidation(String.valueOf(endValidationDate.getYear())); //  End date of the registration ("yyyy")
        
        // Org units that fail to resolve are logged and dropped, so the array may be shorter than
        // the reference list. With no org unit it is empty.
        CmpHabiliteeVdiDTO[] tabCmpHabiliteeVDIs = ContentDataHelper.getContentIdsListFromMultipleContentData(content, "orgUnit").stream()
                .map(id -> _getOrgUnitById(id))
                .filter(o -> o != null)
                .map(o -> _createCmpHabiliteeVdiDTO(o))
                .toArray(CmpHabiliteeVdiDTO[]::new);
        vdi.setListComposantesHabilitees(tabCmpHabiliteeVDIs);
        
        creationSEMetierServiceInterface.creerVDI(vdi);
    }

    /**
     * Call create ETP on Apogee
     * @param content The content to push
     * @param title The title of the content
     * @param codETP The apogee ETP id
     * @throws RemoteException if the synchronization goes wrong
     * @throws javax.xml.rpc.ServiceException if the synchronization goes wrong
     */
    public void createETP(Content content, String title, String codETP) throws RemoteException, javax.xml.rpc.ServiceException
    {
        createETP(content, title, codETP, getCreationService());
    }

    /**
     * Call create ETP on Apogee
     * @param content The content to push
     * @param title The title of the content
     * @param codETP The apogee ETP id
     * @param creationSEMetierServiceInterface The service to use
     * @throws RemoteException if the synchronization goes wrong
     */
    public void createETP(Content content, String title, String codETP, CreationSEMetierServiceInterface creationSEMetierServiceInterface) throws RemoteException
    {
        String computedTitle = StringUtils.isNotBlank(title) ? title : content.getTitle();
        
        EtapeDTO etp = new EtapeDTO();
        etp.setCodEtp(codETP); // Unique code of the element
        etp.setLicEtp(StringUtils.substring(computedTitle, 0, 24)); // Small title of the element
        etp.setLibEtp(computedTitle); // Full title of the element
        etp.setCodCycle((String) content.getValue("cycleApogee/codeApogee")); // Code of the cycle of these DIP
        
        if (content instanceof SubProgram)
        {
            SubProgram subProgram = (SubProgram) content;
            // Every org unit of the subprogram becomes one composante entry, in list order. Ids
            // that fail to resolve are skipped.
            ComposanteCGEDTO[] tabComp = subProgram.getOrgUnits().stream()
                    .map(id -> _getOrgUnitById(id))
                    .filter(o -> o != null)
                    .map(o -> _createComposanteCGEDTO(o))
                    .toArray(ComposanteCGEDTO[]::new);
            etp.setListComposantesCGE(tabComp);
        }
        else if (content instanceof Container)
        {
            // A Container carries a single orgUnit reference, which must be set and must point to
            // an OrgUnit. Content that is neither SubProgram nor Container sends no composante
            // list.
            ContentValue value = (ContentValue) content.getValue("orgUnit");
            ComposanteCGEDTO[] tabComp = {_createComposanteCGEDTO((OrgUnit) value.getContent())};
    
            etp.setListComposantesCGE(tabComp);
        }
    
        creationSEMetierServiceInterface.creerETP(etp);
    }

    /**
     * Call create VET on Apogee
     * @param content The content to push
     * @param title The title of the content
     * @param codETP The apogee ETP id
     * @param versionETP The apogee VET id
     * @throws RemoteException if the synchronization goes wrong
     * @throws javax.xml.rpc.ServiceException if the synchronization goes wrong
     */
    public void createVET(Content content, String title, String codETP, Long versionETP) throws RemoteException, javax.xml.rpc.ServiceException
    {
        createVET(content, title, codETP, versionETP, getCreationService());
    }

    /**
     * Call create VET on Apogee
     * @param content The content to push
     * @param title The title of the content
     * @param codETP The apogee ETP id
     * @param versionETP The apogee VET id
     * @param creationSEMetierServiceInterface The service to use
     * @throws RemoteException if the synchronization goes wrong
     */
    public void createVET(Content content, String title, String codETP, Long versionETP, CreationSEMetierServiceInterface creationSEMetierServiceInterface) throws RemoteException
    {
        String computedTitle = StringUtils.isNotBlank(title) ? title : content.getTitle();
        
        VersionEtapeDTO vet = new VersionEtapeDTO();
        vet.setCodEtp(codETP); // Unique code of the ETP
        vet.setCodVersionEtp(new NullableInt((int) versionETP.intValue()));// Unique version code of the ETP
        vet.setLibWeb(computedTitle); // Title of the VET
        // Read through the duration-apogee reference, as with the cycle code.
        vet.setCodDureeEtp((String) content.getValue("duration-apogee/codeApogee")); // Unique duration code of the ETP
        
        if (content instanceof SubProgram)
        {
            SubProgram subProgram = (SubProgram) content;
            // Only the first org unit is sent. The list must not be empty, and its first id must
            // resolve, because the result of _getOrgUnitById is used without a null check.
            String orgUnitId = subProgram.getOrgUnits().get(0);
            OrgUnit orgUnit = _getOrgUnitById(orgUnitId);
            vet.setCodComposante((String) orgUnit.getValue("codeApogee"));// Unique code of the composante 
        }
        else if (content instanceof Container)
        {
            // The code is read through the reference itself, without going through
            // _getOrgUnitById, so an unresolvable reference is not logged here.
            ContentValue value = (ContentValue) content.getValue("orgUnit");
            vet.setCodComposante((String) value.getValue("codeApogee"));// Unique code of the composante
        }
        
        // Collects codeApogee from every referenced inscription type, in order, and sends one
        // regime per code. No references give an empty array.
        String[] inscriptionTypes = content.getValueWithMultiValuedPathSegments("inscription-types/codeApogee");
        RegimeDTO[] tabRegimes = Stream.of(inscriptionTypes).map(it -> _createRegime(it)).toArray(RegimeDTO[]::new);
        vet.setListRegimes(tabRegimes);

        // One CIP per referenced code, in order. The VET call uses CentreInsPedagogiDTO2 built
        // through a setter, while ELP uses CentreInsPedagogiDTO.
        String[] cips = content.getValueWithMultiValuedPathSegments("cips/codeApogee");
        CentreInsPedagogiDTO2[] tabCIP = Stream.of(cips).map(cip -> _createCIPVET(cip)).toArray(CentreInsPedagogiDTO2[]::new);
        vet.setListCIP(tabCIP);
        
        creationSEMetierServiceInterface.creerVET(vet);
    }

    /**
     * Call create ELP on Apogee
     * @param content The content to push
     * @param title The title of the content
     * @param codELP The apogee ELP id
     * @throws RemoteException if the synchronization goes wrong
     * @throws javax.xml.rpc.ServiceException if the synchronization goes wrong
     */
    public void createELP(Content content, String title, String codELP) throws RemoteException, javax.xml.rpc.ServiceException
    {
        createELP(content, title, codELP, getCreationService());
    }

    /**
     * Call create ELP on Apogee
     * @param content The content to push
     * @param title The title of the content
     * @param codELP The apogee ELP id
     * @param creationSEMetierServiceInterface The service to use
     * @throws RemoteException if the synchronization goes wrong
     */
    public void createELP(Content content, String title, String codELP, CreationSEMetierServiceInterface creationSEMetierServiceInterface) throws RemoteException
    {
        String computedTitle = StringUtils.isNotBlank(title) ? title : content.getTitle();
        
        ElementPedagogiDTO6 elp = new ElementPedagogiDTO6();
        elp.setCodElp(codELP); // Unique code of the element
        elp.setLibElp(computedTitle); // Full title of the element
        elp.setLibCourtElp(StringUtils.substring(computedTitle, 0, 24)); // Small title of the element

        // Nature comes from "nature" for a Container and from "courseType" for a Course. Other
        // content types leave it unset. The chosen reference must be set.
        if (content instanceof Container)
        {
            ContentValue value = (ContentValue) content.getValue("nature");
            elp.setCodNatureElp((String) value.getValue("codeApogee")); // Code of the nature of the element
        }
        else if (content instanceof Course)
        {
            ContentValue value = (ContentValue) content.getValue("courseType");
            elp.setCodNatureElp((String) value.getValue("codeApogee")); // Code of the nature of the element
        }

        if (content instanceof Course)
        {
            Course course = (Course) content;
            // Same rule as for VET: only the first org unit of the course is used. It must exist
            // and must resolve.
            String orgUnitId = course.getOrgUnits().get(0);
            OrgUnit orgUnit = _getOrgUnitById(orgUnitId);
            elp.setCodComposante((String) orgUnit.getValue("codeApogee")); // Unique code of the composante
        }
        else if (content instanceof Container)
        {
            ContentValue value = (ContentValue) content.getValue("orgUnit");
            elp.setCodComposante((String) value.getValue("codeApogee")); // Unique code of the composante
        }
        
        String[] cips = content.getValueWithMultiValuedPathSegments("cips/codeApogee");
        CentreInsPedagogiDTO[] tabCIP = Stream.of(cips).map(cip -> _createCIPELP(cip)).toArray(CentreInsPedagogiDTO[]::new);
        elp.setListCentreInsPedagogi(tabCIP);

        // ElementPedagogiDTO6 goes with the creerELP_v2 operation, and the two must be changed
        // together.
        creationSEMetierServiceInterface.creerELP_v2(elp);
    }

    /**
     * Call create LSE on Apogee
     * @param courseList The course list to push
     * @param title The title of the course list
     * @param codLSE The apogee LSE id
     * @throws RemoteException if the synchronization goes wrong
     * @throws javax.xml.rpc.ServiceException if the synchronization goes wrong
     */
    public void createLSE(CourseList courseList, String title, String codLSE) throws RemoteException, javax.xml.rpc.ServiceException
    {
        createLSE(courseList, title, codLSE, getCreationService());
    }

    /**
     * Call create LSE on Apogee
     * @param courseList The course list to push
     * @param title The title of the course list
     * @param codLSE The apogee LSE id
     * @param creationSEMetierServiceInterface The service to use
     * @throws RemoteException if the synchronization goes wrong
     */
    public void createLSE(CourseList courseList, String title, String codLSE, CreationSEMetierServiceInterface creationSEMetierServiceInterface) throws RemoteException
    {
        String computedTitle = StringUtils.isNotBlank(title) ? title : courseList.getTitle();
        
        // The array is sized to the course list and filled in the same order. Each entry uses the
        // course's own codeApogee.
        int i = 0;
        List<Course> courses = courseList.getCourses();
        ElementPedagogiDTO4[] tabELP = new ElementPedagogiDTO4[courses.size()];

        for (Course course : courses)
        {
            tabELP[i] = new ElementPedagogiDTO4((String) course.getValue("codeApogee"));
            i++;
        }
        
        ListeElementPedagogiDTO3 lse = new ListeElementPedagogiDTO3();
        lse.setCodListeElp(codLSE); // Unique code of the element
        String choiceTypeDaltalia = (String) courseList.getValue("choiceType");
        String typList = "O";
        // Maps the Daltalia choice type onto the list type: "MANDATORY" becomes "F" and "CHOICE"
        // becomes "X". Any other value keeps the "O" default. choiceType must be set, because
        // equals is called on it.
        if (choiceTypeDaltalia.equals("MANDATORY"))
        {
            typList = "F";
        } else if (choiceTypeDaltalia.equals("CHOICE"))
        {
            typList = "X";
        }
        lse.setTypListeElp(typList); // Type of the mini-list ("O" for optional, "F" for mandatory, "X" for exclusive)
        lse.setLibCourtListeElp(StringUtils.substring(computedTitle, 0, 24)); // Small title of the element
        lse.setLibListeElp(computedTitle); // Full title of the element
        lse.setListElementPedagogi(tabELP);

        creationSEMetierServiceInterface.creerLSE(lse);
    }
    
    /**
     * Create a new LSE with only *one* mandatory course
     * @param titleLSE The title of the course list
     * @param codLSE The apogee LSE id
     * @param codELP The apogee ELP id of the course
     * @throws RemoteException if the synchronization goes wrong
     * @throws javax.xml.rpc.ServiceException if the synchronization goes wrong
     */
    public void createMandatoryLSE(String titleLSE, String codLSE, String codELP) throws RemoteException, javax.xml.rpc.ServiceException
    {
        createMandatoryLSE(titleLSE, codLSE, codELP, getCreationService());
    }

    /**
     * Create a new LSE with only *one* mandatory course
     * @param titleLSE The title of the course list
     * @param codLSE The apogee LSE id
     * @param codELP The apogee ELP id of the course
     * @param creationSEMetierServiceInterface The service to use
     * @throws RemoteException if the synchronization goes wrong
     */
    public void createMandatoryLSE(String titleLSE, String codLSE, String codELP, CreationSEMetierServiceInterface creationSEMetierServiceInterface) throws RemoteException
    {
        // A single element, marked "F" below, so the one course is compulsory.
        ElementPedagogiDTO4[] tabELP = new ElementPedagogiDTO4[1];
        tabELP[0] = new ElementPedagogiDTO4(codELP);
        
        ListeElementPedagogiDTO3 lse = new ListeElementPedagogiDTO3();
        lse.setCodListeElp(codLSE); // Unique code of the LSE
        lse.setTypListeElp("F"); // Type of the mini-list ("O" for optional, "F" for mandatory, "X" for exclusive)
        lse.setLibCourtListeElp(StringUtils.substring(titleLSE, 0, 24)); // Small title of the element
        lse.setLibListeElp(titleLSE); // Full title of the element
        lse.setListElementPedagogi(tabELP);

        creationSEMetierServiceInterface.creerLSE(lse);
    }

    /**
     * Call create VET ELP LSE on Apogee
     * @param codETP The apogee ETP id
     * @param versionETP The apogee VET id
     * @param codLSE The apogee LSE id
     * @param codELP The apogee ELP id
     * @param nbELP The number of courses in the list
     * @param ectsMin The minimum number of ects in the list
     * @param ectsMax The maximum number of ects in the list
     * @throws RemoteException if the synchronization goes wrong
     * @throws javax.xml.rpc.ServiceException if the synchronization goes wrong
     */
    public void createLinkETPELPLSE(String codETP, Long versionETP, String codLSE, String codELP, Long nbELP, Double ectsMin, Double ectsMax) throws RemoteException, javax.xml.rpc.ServiceException
    {
        createLinkETPELPLSE(codETP, versionETP, codLSE, codELP, nbELP, ectsMin, ectsMax, getCreationService());
    }

    /**
     * Call create VET ELP LSE on Apogee
     * @param codETP The apogee ETP id
     * @param versionETP The apogee VET id
     * @param codLSE The apogee LSE id
     * @param codELP The apogee ELP id
     * @param nbELP The number of courses in the list
     * @param ectsMin The minimum number of ects in the list
     * @param ectsMax The maximum number of ects in the list
     * @param creationSEMetierServiceInterface The service to use
     * @throws RemoteException if the synchronization goes wrong
     */
    public void createLinkETPELPLSE(String codETP, Long versionETP, String codLSE, String codELP, Long nbELP, Double ectsMin, Double ectsMax, CreationSEMetierServiceInterface creationSEMetierServiceInterface) throws RemoteException
    {
        LienVetElpLseDTO lien = new LienVetElpLseDTO();

        // A blank or null codETP leaves the field at the DTO default instead of sending an empty
        // code.
        if (StringUtils.isNotBlank(codETP))
        {
            lien.setCodEtp(codETP);
        }
        
        // A null version still sends an empty Nullable3Int rather than leaving the field unset.
        if (versionETP != null)
        {
            lien.setCodVersionEtp(new Nullable3Int((int) versionETP.intValue()));
        }
        else
        {
            lien.setCodVersionEtp(new Nullable3Int());
        }
        
        lien.setCodListeElp(codLSE); // LSE code
        lien.setCodElp(codELP); // ELP code
        
        // Minimum and maximum course counts are both set to nbELP, so the list demands exactly
        // that many courses. When nbELP is null, counts and credits are all left unset. When nbELP
        // is given, ectsMin and ectsMax must be non-null too, since they are unboxed here.
        if (nbELP != null)
        {
            lien.setNbrMinElp(new Nullable2Int(nbELP.intValue()));
            lien.setNbrMaxElp(new Nullable2Int(nbELP.intValue()));

            // new BigDecimal(double) carries the exact binary value of the double. Values such as
            // 30.0 or 7.5 arrive unchanged.
            lien.setNbrMinCredits(new NullableDecimal(new BigDecimal(ectsMin)));
            lien.setNbrMaxCredits(new NullableDecimal(new BigDecimal(ectsMax)));    
        }

        creationSEMetierServiceInterface.creerLienVetElpLse(lien);
    }

    /**
     * Call create DIP VDI ETP on Apogee
     * @param codDIP The codDip apogee
     * @param versionDIP The codVersionDip apogee
     * @param codETP The codETP apogee
     * @param versionETP The versionETP apogee
     * @throws RemoteException if the synchronization goes wrong
     * @throws javax.xml.rpc.ServiceException if the synchronization goes wrong
     */
    public void createLinkDIPETP(String codDIP, Long versionDIP, String codETP, Long versionETP) throws RemoteException, javax.xml.rpc.ServiceException
    {
        createLinkDIPETP(codDIP, versionDIP, codETP, versionETP, getCreationService());
    }

    /**
     * Call create DIP VDI ETP on Apogee
     * @param codDIP The codDip apogee
     * @param versionDIP The codVersionDip apogee
     * @param codETP The codETP apogee
     * @param versionETP The versionETP apogee
     * @param creationSEMetierServiceInterface The service to use
     * @throws RemoteException if the synchronization goes wrong
     */
    public void createLinkDIPETP(String codDIP, Long versionDIP, String codETP, Long versionETP, CreationSEMetierServiceInterface creationSEMetierServiceInterface) throws RemoteException
    {
        VdiFractionnerVetDTO lien = new VdiFractionnerVetDTO();

        lien.setCodDip(codDIP);
        // Unlike createLinkETPELPLSE, both versions are required here: a null Long fails when it
        // is unboxed.
        lien.setCodVersionDip(new Nullable3Int((int) versionDIP.intValue()));
        lien.setCodEtp(codETP);
        lien.setCodVersionEtp(new Nullable3Int((int) versionETP.intValue()));

        // These bounds are fixed and do not depend on any argument. They are passed as strings to
        // the NullableInt constructor.
        lien.setAnMinEtpDip(new NullableInt("1"));
        lien.setAnMaxEtpDip(new NullableInt("2"));
        creationSEMetierServiceInterface.creerLienVetVdi(lien);
    }

    /**
     * Any failure, including a resolved object that is not an OrgUnit, is logged as a warning and
     * yields null. Callers must handle null.
     */
    private OrgUnit _getOrgUnitById(String orgUnitId)
    {
        try
        {
            OrgUnit orgUnit = (OrgUnit) _resolver.resolveById(orgUnitId);
            return orgUnit;
        }
        catch (Exception e)
        {
            getLogger().warn("Can't get orgunit from id " + orgUnitId, e);
            return null;
        }
    }

    /**
     * Create a CIP for a VET
     * @param code The CIP code
     * @return the CIP
     */
    private CentreInsPedagogiDTO2 _createCIPVET(String code)
    {
        CentreInsPedagogiDTO2 cip = new CentreInsPedagogiDTO2();
        cip.setCodCIP(code);
        return cip;
    }

    /**
     * The ELP call takes CIPs built through the constructor. See _createCIPVET for the VET
     * variant.
     */
    private CentreInsPedagogiDTO _createCIPELP(String code)
    {
        return new CentreInsPedagogiDTO(code);
    }


    /**
     * One regime per inscription-type code. The code is passed as is, and null is not filtered.
     */
    private RegimeDTO _createRegime(String code)
    {
        RegimeDTO regime = new RegimeDTO();
        regime.setCodRegime(code);
        return regime;
    }

    private ComposanteCGEDTO _createComposanteCGEDTO(OrgUnit orgUnit)
    {
        ComposanteCGEDTO comp = new ComposanteCGEDTO();
        comp.setCodComposante((String) orgUnit.getValue("codeApogee")); // Unique code of the composante
        // Each composante entry carries both the Apogee code and the CGE code of the org unit. A
        // missing attribute sends null.
        comp.setCodCGE((String) orgUnit.getValue("codeCGE")); // Code of the CGE
        return comp;
    }

    private CmpHabiliteeVdiDTO _createCmpHabiliteeVdiDTO(OrgUnit orgUnit)
    {
        CmpHabiliteeVdiDTO comp = new CmpHabiliteeVdiDTO();
        // Only the Apogee code is sent for an accredited composante. The CGE code is not part of
        // this entry.
        comp.setCodComposanteHabilitee((String) orgUnit.getValue("codeApogee")); // Unique code of the composante
        return comp;
    }

}
