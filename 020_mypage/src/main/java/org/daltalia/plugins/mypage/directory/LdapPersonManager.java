package org.daltalia.plugins.mypage.directory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.SortControl;

import org.daltalia.plugins.mypage.contenttype.LdapPersonContentType.DirectoryAttribute;
import org.daltalia.plugins.mypage.person.Person;
import org.daltalia.runtime.plugins.core.user.ldap.LdapUsersManager;
import org.apache.commons.lang.StringUtils;

public class LdapPersonManager extends LdapUsersManager
{
	/** The Avalon role */
	public static final String ROLE = LdapPersonManager.class.getName();

	/**
	 * Map id - attribute
	 */
	protected Map<String, DirectoryAttribute> _directoryAttributes;
	
	public void setAttributes(Collection<DirectoryAttribute> attributes)
	{
		// Configuration order is kept and drives the order of attribute maps and requested
		// attribute ids. A duplicate id replaces the earlier attribute.
		this._directoryAttributes = new LinkedHashMap<String, DirectoryAttribute>();
		for (DirectoryAttribute attribute : attributes)
		{
			this._directoryAttributes.put(attribute.getId(), attribute);
		}
	}

	/**
	 * Get all persons from ldap server
	 * @return a Map with relative DN => display name
	 */
	public Map<String, String> getPersons()
	{
		// A null pattern and a limit of 0 ask for every person, subject to the server's own size
		// limit.
		return getPersons(null, 0);
	}

	/**
	 * Get persons from ldap server based on a pattern.
	 * @param pattern the pattern to search for (optional)
	 * @param maxResults the maximum number of results to return.
	 * @return a Map with relative DN => display name
	 */
	public Map<String, String> getPersons(String pattern, int maxResults)
	{
		// Results are keyed by relative DN in no particular order. On a naming error, the entries
		// read so far are still returned.
		Map<String, String> persons = new HashMap<String, String>();
		DirContext context = null;
		NamingEnumeration<SearchResult> results = null;
		try
		{
			context = new InitialDirContext(_getContextEnv());

			Map<String, Object> filter = _getPatternFilter(pattern);
			
			results = context.search(_usersRelativeDN, (String) filter.get("filter"), (Object[]) filter.get("params"), _getSearchControls(maxResults));
			
			while (results.hasMoreElements())
			{
				SearchResult result = results.nextElement();

				String displayName = _getDisplayName(result.getAttributes());
				String relativeDn = _getRelativeDn(result.getNameInNamespace());

				persons.put(relativeDn, displayName);
			}
		}
		catch (NamingException e)
		{
			getLogger().error("Error communication with ldap server", e);
		}
		finally
		{
			_cleanup(context);
			_cleanup(results);
		}

		return persons;
	}

	/**
	 * Get the given person from ldap
	 * @param dn the DN of the person to retrieve with only its name (what goes before the baseDN), not the full DN.
	 * @return a custom object containing the person's info
	 */
	public Person getPerson(String dn)
	{
		Person person = null;

		// A blank DN returns null without opening a connection.
		if (StringUtils.isNotBlank(dn))
		{
			DirContext context = null;
			try
			{
				context = new InitialDirContext(_getContextEnv());
	
				String[] attributeIds = _getAttributeIds();
	
				// The DN is resolved relative to the context's base, so it is the relative form
				// that getPersons and searchPerson return.
				Attributes ldapAtts = context.getAttributes(dn, attributeIds);
	
				person = new Person();
				person.setDn(dn);
				person.setName(_getDisplayName(ldapAtts));
				person.setAttributes(_getAttributesAsMap(ldapAtts));
			}
			catch (NamingException e)
			{
				getLogger().error("Error communication with ldap server", e);
			}
			finally
			{
				_cleanup(context);
			}
		}
		return person;
	}
	
	/**
	 * Search for person with this login correspond to this value.
	 * @param login the login to find
	 * @return true if exactly one person with this login is found
	 */
	public boolean hasPerson(String login)
	{
		DirContext context = null;
		NamingEnumeration<SearchResult> results = null;
		boolean personExists = false;

		try
		{
			context = new InitialDirContext(_getContextEnv());
			
			String filter = "(&"+_usersObjectFilter + "(" + _usersLoginAttribute + "={0}))";
			Object[] params = { login };
			results = context.search(_usersRelativeDN, filter, params, _getSearchControls(0));
			
			// The result is true only for exactly one match. No match, a second match or a search
			// error all give false.
			if (results.hasMoreElements())
			{
				results.nextElement();
				
				personExists = true;
			}
			
			if (results.hasMoreElements())
			{
				personExists = false;
			}
		}
		catch (NamingException e)
		{
			getLogger().error("Error communication with ldap server", e);
		}
		finally
		{
			_cleanup(context, results);
		}

		return personExists;
	}

	/**
	 * Search for person with the attribute 'usersLoginAttribute' correspond to this value.
	 * @param login the login to find
	 * @return a custom object containing the person's info
	 */
	public Person searchPerson(String login)
	{
		Person person = null;

		DirContext context = null;
		NamingEnumeration<SearchResult> results = null;

		try
		{
			context = new InitialDirContext(_getContextEnv());
			
			String filter = "(&" + _usersObjectFilter + "(" + _usersLoginAttribute + "={0}))";
			Object[] params = { login };
			results = context.search(_usersRelativeDN, filter, params, _getSearchControls(0));
			
			if (results.hasMoreElements())
			{
				SearchResult result = results.nextElement();
				
				Attributes ldapAtts = result.getAttributes();
				if(ldapAtts != null)
				{
					person = new Person();
					String dn = _getRelativeDn(result.getNameInNamespace());
					person.setDn(dn);
					person.setName(_getDisplayName(ldapAtts));
					person.setAttributes(_getAttributesAsMap(ldapAtts));
				}
			}
			
			// A second match makes the login ambiguous, so null is returned, the same as for no
			// match.
			if (results.hasMoreElements())
			{
				person = null;
				getLogger().error("Multiple matches for attribute '" + _usersLoginAttribute + "' and value = '" + login + "'");
			}
		}
		catch (NamingException e)
		{
			getLogger().error("Error communication with ldap server", e);
		}
		finally
		{
			_cleanup(context);
			_cleanup(results);
		}

		return person;
	}
	
	/**
	 * Performs a search in the LDAP
	 * @param params the map containing the parameter.
	 * Each key is a name of a parameter to filter on.
	 * The values can start or end with '*' which means any characters are authorized before or after the value.
	 * @param attributeIds the list of attribute ids to return
	 * @param orderBy the list of fields to order by
	 * @param maxResults the maximum number of results
	 * @return a custom object containing the list of persons and their info
	 * @throws NamingException if an error occurs
	 * @throws IOException if an error occurs
	 */
	public SearchResults search(Map<String, String> params, Collection<String> attributeIds, String[] orderBy, int maxResults) throws NamingException, IOException
	{
		return search(params, attributeIds, orderBy, 0, maxResults);
	}


	/**
	 * Performs a search in the LDAP
	 * @param params the map containing the parameter.
	 * Each key is a name of a parameter to filter on.
	 * The values can start or end with '*' which means any characters are authorized before or after the value.
	 * @param attributeIds the list of attribute ids to return
	 * @param orderBy the list of fields to order by
	 * @param offset the offset
	 * @param maxResults the maximum number of results
	 * @return a custom object containing the list of persons and their info
	 * @throws NamingException if an error occurs
	 * @throws IOException if an error occurs
	 */
	public SearchResults search(Map<String, String> params, Collection<String> attributeIds, String[] orderBy, int offset, int maxResults) throws NamingException, IOException
	{
		// Unlike the other lookups, naming errors here are thrown to the caller rather than
		// logged.
		SearchResults results = new SearchResults();			
		LdapContext context = null;
		NamingEnumeration<SearchResult> searchResults = null;
		try
		{
			// If every value is blank, the server is never contacted and an empty SearchResults is
			// returned.
			boolean empty = true;
			for (String value : params.values())
			{
				if (StringUtils.isNotBlank(value))
				{
					empty = false;
				}
			}
			if (!empty)
			{
				context = new InitialLdapContext(_getContextEnv(), null);
	
				StringBuilder filter = new StringBuilder();
	
				// Placeholder indexes match array positions because paramIndex only advances when
				// a clause is appended. Slots left over by unknown or blank parameters stay null
				// at the end of the array.
				Object[] ldapParams = new String[params.size()];
				filter.append("(&").append(_usersObjectFilter);
	
				int paramIndex = 0;
				for (Map.Entry<String, String> param : params.entrySet())
				{
					DirectoryAttribute attr = _directoryAttributes.get(param.getKey());
					if (attr != null && StringUtils.isNotBlank(param.getValue()))
					{
						// The value goes in as a search argument, so JNDI escapes it. Any leading
						// or trailing '*' is kept in the filter text as a real wildcard.
						String filteredValue = _filterParameter(attr.getLdapName(), param.getValue(), filter, paramIndex);
						ldapParams[paramIndex] = filteredValue;
						paramIndex++;
					}
				}
				filter.append(")");
	
				Map<String, String> ldapAttributes = new LinkedHashMap<String, String>();
	
				// The login attribute is always requested first, because _extractResults keys each
				// entry by it. It appears in every entry's map under "login".
				ldapAttributes.put("login", _usersLoginAttribute);
				for (String attributeId : attributeIds)
				{
					DirectoryAttribute attribute = _directoryAttributes.get(attributeId);
					if (attribute != null)
					{
						ldapAttributes.put(attributeId, attribute.getLdapName());
					}
				}
				
				String [] ldapAttributesName = ldapAttributes.values().toArray(new String [ldapAttributes.size()]);
				
				
				// NONCRITICAL lets a server that cannot sort return the entries unsorted instead
				// of failing the search.
				SortControl sortControl = new SortControl(orderBy, Control.NONCRITICAL);
				context.setRequestControls(new Control[]{sortControl});
			
				// The count limit covers the skipped entries, the page and one extra entry, so
				// that _extractResults can tell whether more follow. For example, offset 20 and
				// maxResults 10 give a limit of 31. A maxResults of 0 or less sets no limit.
				int max = maxResults > 0 ? offset + maxResults + 1: 0;
				SearchControls controls = _getSearchControls(ldapAttributesName, max);
				searchResults = context.search(_usersRelativeDN, filter.toString(), ldapParams, controls);
				results = _extractResults(searchResults, ldapAttributes, offset, maxResults);
			}
		}
		finally
		{
			_cleanup(searchResults);
			_cleanup(context);
		}

		return results;
	}

	/**
	 * @param attributeName the attribute name to return the lists of possible values
	 * @return the successul list of values
	 * @throws IllegalArgumentException unknown attribute
	 */
	public Set<String> getAttributeValues(String attributeName) throws IllegalArgumentException
	{
		DirectoryAttribute attribute = _getAttributeByLdapName(attributeName);
		
		if (attribute == null)
		{
			throw new IllegalArgumentException("The attribute " + attributeName + " is not managed by this content type.");
		}
		
		Set<String> values = new LinkedHashSet<String>();
		
		DirContext context = null;
		NamingEnumeration<SearchResult> results = null;
		try
		{
			context = new InitialDirContext(_getContextEnv());
			
			SearchControls searchControls = new SearchControls();
			searchControls.setSearchScope(_usersSearchScope);
			// Only the attribute whose values are listed is requested, and no count limit is set,
			// so every entry under the users DN is read.
			searchControls.setReturningAttributes(new String[] {attributeName});
			
			results = context.search(_usersRelativeDN, _usersObjectFilter, null, searchControls);
			
			while (results.hasMoreElements())
			{
				SearchResult result = results.nextElement();
				
				Attributes attrs = result.getAttributes();
				
				Attribute ldapAttr = attrs.get(attributeName);
				
				if (ldapAttr != null)
				{
					// Only the first value of each entry is taken. The set drops duplicates and
					// keeps first-seen order.
					values.add((String) ldapAttr.get());
				}
			}
		}
		catch (NamingException e)
		{
			getLogger().error("Error during the communication with ldap server", e);
		}
		finally
		{
			_cleanup(results);
			_cleanup(context);
		}
		
		return values;
	}

	/**
	 * Returns the fullname of the person
	 * @param attributes the LDAP entity attributes to extract the fullname from
	 * @return the fullname
	 * @throws NamingException if an error occurs
	 */
	protected String _getDisplayName(Attributes attributes) throws NamingException
	{
		StringBuffer fullname = new StringBuffer();

		// The first-name attribute is optional. When it is set, the value and a space are always
		// appended, so a missing first name leaves a leading space.
		if (_usersFirstnameAttribute != null)
		{
			Attribute ldapAttr = attributes.get(_usersFirstnameAttribute);

			// Only the first value of a multi-valued attribute is used.
			String value = ldapAttr == null ? "" : ldapAttr.get().toString();
			fullname.append(value).append(" ");
		}

		Attribute ldapAttr = attributes.get(_usersLastnameAttribute);

		String value = ldapAttr == null ? "" : ldapAttr.get().toString();
		fullname.append(value);

		return fullname.toString();
	}

	/**
	 * Builds the filter to add to the ldap query depending on the parameter.
	 * @param paramName the name of the parameter
	 * @param paramValue the value to filter on
	 * @param filter the initial filter
	 * @param paramIndex the index of this new name=value filter to add to the overall filter 
	 * @return the parameter value without its leading and trailing '*'
	 */
	protected String _filterParameter(String paramName, String paramValue, StringBuilder filter, int paramIndex)
	{
		StringBuffer param = new StringBuffer(paramValue);

		// For example, paramName "sn", value "*dup*" and index 0 append "(sn=*{0}*)" and return
		// "dup". A value without '*' is matched exactly.
		filter.append("(").append(paramName).append("=");

		if (paramValue.startsWith("*"))
		{
			param.deleteCharAt(0);
			filter.append("*");
		}

		filter.append("{").append(paramIndex).append("}");

		if (paramValue.endsWith("*"))
		{
			param.deleteCharAt(param.length() - 1);
			filter.append("*");
		}

		filter.append(")");

		return param.toString();
	}

	/**
	 * Extract the information from the search result
	 * @param searchResults the search result from ldap
	 * @param attributesToReturn the list of fields to return
	 * @param maxResults the maximum number of results to extract (integer value less than 1 means all results)
	 * @return the results encapsulated in a map
	 * @throws NamingException if an error occurs
	 */
	protected SearchResults _extractResults(NamingEnumeration<SearchResult> searchResults, Map<String, String> attributesToReturn, int maxResults) throws NamingException
	{
		return _extractResults(searchResults, attributesToReturn, 0, maxResults);
	}

	/**
	 * Extract the information from the search result
	 * @param searchResults the search result from ldap
	 * @param attributesToReturn the list of fields to return
	 * @param offset the offset
	 * @param maxResults the maximum number of results to extract (integer value less than 1 means all results)
	 * @return the results encapsulated in a map
	 * @throws NamingException if an error occurs
	 */
	protected SearchResults _extractResults(NamingEnumeration<SearchResult> searchResults, Map<String, String> attributesToReturn, int offset, int maxResults) throws NamingException
	{
		SearchResults results = new SearchResults();
		
		int processed = 0;
		// Go to the offset position
		for (int i=0; i < offset && searchResults.hasMore(); i++)
		{
			searchResults.next();
		}
		
		while (searchResults.hasMore() && (maxResults < 1 || processed < maxResults))
		{
			SearchResult result = searchResults.next();
	
			Attributes resultAttributes = result.getAttributes();
			Attribute loginAttr = resultAttributes.get(_usersLoginAttribute);
			// Entries without a login value are left out and do not count toward maxResults.
			if (loginAttr != null)
			{
				String login = (String) loginAttr.get();
				
				if (StringUtils.isNotEmpty(login))
				{
					Map<String, List<String>> attributeMap = new LinkedHashMap<>();
					// An entry that shares a login with an earlier one replaces it, but keeps the
					// earlier position.
					results.put(login, attributeMap);
					for (Map.Entry<String, String> attribute : attributesToReturn.entrySet())
					{
						List<String> values = new ArrayList<>();
						// Every requested attribute gets a list, which is empty when the entry has
						// no value for it.
						attributeMap.put(attribute.getKey(), values);
						NamingEnumeration<?> attributeValues = null;
						try
						{
							Attribute attr = resultAttributes.get(attribute.getValue());
							if (attr != null)
							{
								attributeValues = attr.getAll();
								while (attributeValues.hasMore())
								{
									values.add((String) attributeValues.nextElement());
								}
							}
						}
						finally
						{
							_cleanup(attributeValues);
						}
						
					}
					// increment the processed value
					processed++;
				}
			}
		}
		// This is only true when the enumeration still holds an entry after the page. search()
		// makes that possible by asking for one entry more.
		results.setHasMore(searchResults.hasMoreElements());
		return results;
	}
	
	/**
	 * Returns the information of the attribute provided. Search is made on ldap attribute name not configuration naming
	 * @param ldapName the ldap attribute name to search
	 * @return the directory attribute
	 */
	protected DirectoryAttribute _getAttributeByLdapName (String ldapName)
	{
		DirectoryAttribute attribute = null;

		Iterator<DirectoryAttribute> attrIter = _directoryAttributes.values().iterator();
		// The first attribute in configuration order with this LDAP name wins.
		while (attrIter.hasNext() && attribute == null)
		{
			DirectoryAttribute attr = attrIter.next();
			if (attr.getLdapName().equals(ldapName))
			{
				attribute = attr;
			}
		}
		
		return attribute;
	}

	/**
	 * Returns all the attributes values of person.
	 * @param attrs the LDAP entity attributes to extract the attribute values from
	 * @return A map which contains the person's attributes and values
	 * @throws NamingException if an error occurs
	 */
	protected Map<String, List<String>> _getAttributesAsMap(Attributes attrs) throws NamingException
	{
		Map<String, List<String>> attributes = new LinkedHashMap<>();


		if (this._directoryAttributes != null)
		{
			for (DirectoryAttribute attribute : this._directoryAttributes.values())
			{
				Attribute ldapAttr = attrs.get(attribute.getLdapName());

				List<String> values = new ArrayList<>();
				NamingEnumeration<?> attributeValues = null;
				try
				{
					if (ldapAttr != null)
					{
						attributeValues = ldapAttr.getAll();
						while (attributeValues.hasMore())
						{
							values.add((String) attributeValues.nextElement());
						}
					}
				}
				finally
				{
					_cleanup(attributeValues);
				}
				
				// Every configured attribute gets an entry, with an empty list when the person has
				// no value for it.
				attributes.put(attribute.getId(), values);
			}
		}

		return attributes;
	}

	/**
	 * @return the LDAP names of all the directory attributes
	 */
	protected String[] _getAttributeIds()
	{
		// Before setAttributes is called, an empty array is returned. As returning attributes,
		// this requests no attributes at all, not all of them.
		String[] attributeIds = new String[0];
		if (this._directoryAttributes != null)
		{
			attributeIds = new String[this._directoryAttributes.size()];

			int i = 0;
			for (DirectoryAttribute att : this._directoryAttributes.values())
			{
				attributeIds[i] = att.getLdapName();
				i++;
			}
		}

		return  attributeIds;
	}

	/**
	 * Build the relative DN from the full DN
	 * @param fullDn the full DN
	 * @return the relative DN
	 */
	protected String _getRelativeDn(String fullDn)
	{
		String relativeDn = fullDn;
		if (fullDn.endsWith(this._ldapBaseDN))
		{
			// The base DN and the comma before it are removed. For example,
			// "uid=u1,ou=people,o=base" with base "o=base" gives "uid=u1,ou=people". A DN outside
			// the base is returned unchanged.
			relativeDn = fullDn.substring(0, fullDn.length() - this._ldapBaseDN.length() - 1);
		}

		return  relativeDn;
	}

	/**
	 * Builds the {@link SearchControls} for a ldap query 
	 * @param maxResults the maximum of results to return (integer value less than 1 means all results)
	 * @return the search controls
	 */
	protected SearchControls _getSearchControls(int maxResults)
	{
		return _getSearchControls(_getAttributeIds(), maxResults);
	}

	/**
	 * Builds the {@link SearchControls} for a ldap query 
	 * @param attributes the list of attributes to return
	 * @param maxResults the maximum of results to return (integer value less than 1 means all results)
	 * @return the search controls
	 */
	protected SearchControls _getSearchControls(String [] attributes, int maxResults)
	{
		SearchControls controls = new SearchControls();
		controls.setReturningAttributes(attributes);
		controls.setSearchScope(this._usersSearchScope);
		// A value of 0 or less leaves the count limit unset, so only server-side limits apply.
		if (maxResults > 0)
		{
			controls.setCountLimit(maxResults);
		}
		return controls;
	}

	/**
	 * Close failures are only logged, so a finally block never hides the exception that ended the
	 * search.
	 */
	protected void _cleanup(NamingEnumeration<?> result)
	{
		if (result != null)
		{
			try
			{
				result.close();
			}
			catch (NamingException e)
			{
				getLogger().error("Error while closing ldap result", e);
			}
		}
	}

	protected void _cleanup(Context context)
	{
		if (context != null)
		{
			try
			{
				context.close();
			}
			catch (NamingException e)
			{
				getLogger().error("Error while closing ldap connection", e);
			}
		}
	}
	
	/**
	 * Simple representation of the directory search results.
	 */
	public class SearchResults extends LinkedHashMap<String, Map<String, List<String>>>
	{
		/** Indicates if more results are available beyond those returned */
		protected boolean _hasMore;
		
		/**
		 * Returns the hasMore flag of the result set
		 * @return the hasMore flag
		 */
		public boolean hasMore()
		{
			return _hasMore;
		}
		
		/**
		 * Set the hasMore flag of the result set
		 * @param hasMore the hasMore flag
		 */
		public void setHasMore(boolean hasMore)
		{
			this._hasMore = hasMore;
		}
	}
}
