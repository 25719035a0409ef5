package com.misarel.fsm.lib.airport;

import com.misarel.fsm.lib.SysInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Tree to hold distribution dataset information for FEAs/FCAs/Airports. User
 * datasets can also be added to this tree, if desired.
 *
 */
public class DataSetTree extends JTree
{
   private static final long serialVersionUID = -1082142651652867304L;

   /* Top-level node names */
   private static final String FCA_FEA_NODE = "FEAs/FCAs";
   private static final String AIRPORT_NODE = "Airports";

   /* 2nd level node names centers at top-level nodes airports (by center) */
   private static final String CENTER_NODE = "Center";
   /* Status delimiter e.g. PROPOSED 1234Z | plan@........ */
   private static final String STATUS_DELIMITER = "|";

   /* Designator used for unknown center node */
   private static final String UNKNOWN_CENTER_NODE = "UNKNOWN";

   /* Fixed height of each tree row */
   private static final int   ROW_HEIGHT = 16;

   private DefaultMutableTreeNode airportTreeNode;
   private DefaultMutableTreeNode fcaFeaTreeNode;
   private DefaultMutableTreeNode userTreeNode;

   /* Sort type for airport node */
   private SortByType airportSortByType = SortByType.ELEMENT_ID;

   /* Sort type for FCA/FEA node */
   private SortByType fcaFeaSortByType  = SortByType.ELEMENT_ID;

   /**
    * Elements for sorting dataset nodes.
    */
   public enum SortByType
   {
      /** sort by element id or airport code */
      ELEMENT_ID( "Airport ID" ),

      /** sort by center id */
      CENTER_ID( "Center ID" );

      String sortName;

      /**
       * Class Constructor.
       * @param sortName
       */
      SortByType( String sortName)
      {
         this.sortName = sortName;
      }

      /**
       * @return the sort type as a string.
       */
      @Override
      public String toString()
      {
         return sortName;
      }
   }

   protected SysInfo   sInfo;

   /**
    * Constructor to create JTree with two default nodes: FEA/FCA Node and
    * Airport Node.
    */
   public DataSetTree()
   {
      this ( null );
   }

   /**
    * Constructor to create a JTree with default nodes: an optional User node,
    * FEA/FCA Node with no child nodes and Airport node with no child nodes.
    *
    * @param userNodeName Name of the user data set node, or null for no user
    *        node.
    */
   public DataSetTree( String userNodeName )
   {
      DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
      DefaultTreeModel  treeModel  = new DefaultTreeModel( rootNode );

      // Each group node is created with a "(0)" count label; later updates replace the label with
      // the current leaf count.
      fcaFeaTreeNode  = new DefaultMutableTreeNode( FCA_FEA_NODE + " (0)" );
      airportTreeNode = new DefaultMutableTreeNode( AIRPORT_NODE + " (0)" );

      // With asksAllowsChildren on, the model decides leaf status from getAllowsChildren, so an
      // empty group node still shows as a folder rather than a leaf.
      treeModel.setAsksAllowsChildren( true );

      if ( userNodeName != null )
      {
         // The user node is added before the FEA/FCA and Airport nodes, so when present it is the
         // first row under the hidden root.
         userTreeNode = new DefaultMutableTreeNode( userNodeName );
         rootNode.add( userTreeNode );
      }
      else
      {
         userTreeNode = null;
      }

      rootNode.add( fcaFeaTreeNode  );
      rootNode.add( airportTreeNode );

      this.setModel( treeModel );
      this.setRootVisible( false );
      this.setShowsRootHandles( true );
      // Large-model mode relies on the fixed row height set next; both are kept together so row
      // sizes need not be computed per node.
      this.setLargeModel( true );

      this.setRowHeight( ROW_HEIGHT );

      DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
      // Dataset rows are drawn as text only; group and center nodes keep their folder icons.
      renderer.setLeafIcon( null );
      this.setCellRenderer( renderer );

      sInfo = new SysInfo( "DataSetTree" );
   }

   /**
    * Expand the airport node.
    */
   public void expandAirportNode()
   {
      expandNode( airportTreeNode );
   }

   /**
    * Expand the FEA/FCA node.
    */
   public void expandFcaFeaNode()
   {
      expandNode( fcaFeaTreeNode  );
   }

   /**
    * Expand the user node.
    */
   public void expandUserNode()
   {
      if ( userTreeNode != null )
      {
         expandNode( userTreeNode );
      }
   }

   /**
    * Collapse the airport node.
    */
   public void collapseAirportNode()
   {
      collapseNode( airportTreeNode );
   }

   /**
    * Collapse the FEA/FCA node.
    */
   public void collapseFcaFeaNode()
   {
      collapseNode( fcaFeaTreeNode  );
   }

   /**
    * Collapse the user node.
    */
   public void collapseUserNode()
   {
      if ( userTreeNode != null )
      {
         collapseNode( userTreeNode );
      }
   }

   /**
    * Update the user node with the new FCA/FEA/APTS list.
    *
    * @param apts List of new airports.
    * @param fcas List of new FCAs.
    * @param feas List of new FEAs.
    */
   public void updateUserNode( String[] apts, String[] fcas, String[] feas )
   {
      DataSetInfo[]  infos  = null;

      if ( userTreeNode == null )
      {
         return;
      }

      int     aptsSize = apts == null? 0 : apts.length;
      int     fcasSize = fcas == null? 0 : fcas.length;
      int     feasSize = feas == null? 0 : feas.length;
      int     idx1     = 0;
      int     idx2     = 0;

      infos = new DataSetInfo[ aptsSize + fcasSize + feasSize ];

      for ( idx1 = 0; idx1 < aptsSize; ++idx1 )
      {
         // The key is the text before the first whitespace, and the status comes from parseStatus
         // over the whole line. A null array element or an empty string leaves the key empty or
         // throws.
         infos[ idx2++ ] = new DataSetInfo( apts[ idx1 ].split( "\\s" )[ 0 ],
                                            parseStatus( apts[ idx1 ] ),
                                            ArrivalAirport.ElementType.APT );
      }

      // idx2 carries on from the airport loop, so FCAs follow airports and FEAs follow FCAs in one
      // flat array.
      for ( idx1 = 0; idx1 < fcasSize; ++idx1, ++idx2 )
      {
         infos[ idx2 ] = new DataSetInfo( fcas[ idx1 ].split( "\\s" )[ 0 ],
                                          parseStatus( fcas[ idx1 ] ),
                                          ArrivalAirport.ElementType.FCA );
      }

      for ( idx1 = 0; idx1 < feasSize; ++idx1, ++idx2 )
      {
         infos[ idx2 ] = new DataSetInfo( feas[ idx1 ].split( "\\s" )[ 0 ],
                                          parseStatus( feas[ idx1 ] ),
                                          ArrivalAirport.ElementType.FEA );
      }

      update( userTreeNode, infos );
   }

   /**
    * Update the airport node with the new airport list.
    *
    * @param apts List of new airports.
    */
   public void updateAirport( String[] apts )
   {
      DataSetInfo[]  infos = null;

      // A null or empty list leaves infos null, and update then empties the Airport node.
      if ( apts != null && apts.length > 0 )
      {
         infos = new DataSetInfo[ apts.length ];

         for ( int idx2 = 0; idx2 < apts.length; ++idx2 )
         {
            infos[ idx2 ] = new DataSetInfo( apts[ idx2 ].split( "\\s" )[ 0 ],
                                             parseStatus( apts[ idx2 ] ),
                                             ArrivalAirport.ElementType.APT );
         }
      }

      // The Airport label is rebuilt only when the contents changed, but center labels are
      // refreshed every time because a status change alone alters their Proposed/Actual counts.
      if ( update( airportTreeNode, infos ) )
      {
         updateAirportTreeNodeName();
      }

      updateCenterAirportTreeNodeNames();
   }

   /**
    * Update the Fea/Fca node with the new Fea/Fca list.
    *
    * @param fcas List of new Fcas.
    * @param feas List of new Feas.
    */
   public void updateFcaFea( String[] fcas, String[] feas )
   {
      DataSetInfo[]  infos  = null;

      int fcasSize = fcas == null? 0 : fcas.length;
      int feasSize = feas == null? 0 : feas.length;
      int idx1     = 0;
      int idx2     = 0;

      // Unlike the airport update, an empty result here is a zero-length array; update treats it
      // the same as null and removes every child.
      infos = new DataSetInfo[ fcasSize + feasSize ];

      for ( idx1 = 0; idx1 < fcasSize; ++idx1, ++idx2 )
      {
         infos[ idx2 ] = new DataSetInfo( fcas[ idx1 ].split( "\\s" )[ 0 ],
                                          parseStatus( fcas[ idx1 ] ),
                                          ArrivalAirport.ElementType.FCA );
      }

      for ( idx1 = 0; idx1 < feasSize; ++idx1, ++idx2 )
      {
         infos[ idx2 ] = new DataSetInfo( feas[ idx1 ].split( "\\s" )[ 0 ],
                                          parseStatus( feas[ idx1 ] ),
                                          ArrivalAirport.ElementType.FEA );
      }

      if ( update( fcaFeaTreeNode, infos ) )
      {
         // Changing the node label fires nodeChanged, which can disturb the selection, so the
         // selection is saved before and restored after.
         TreePath[] paths = getSelectionPaths();
         int        leafs = 0;

         // getLeafCount on a node with no children returns 1 (the node itself), so that case is
         // forced to 0.
         if ( !fcaFeaTreeNode.isLeaf() )
         {
            leafs = fcaFeaTreeNode.getLeafCount();
         }

         fcaFeaTreeNode.setUserObject( FCA_FEA_NODE + " (" + leafs + ')' );
         ((DefaultTreeModel)this.getModel()).nodeChanged( fcaFeaTreeNode );
         this.setSelectionPaths( paths );
      }
   }

   /**
    * @return Array of selected data sets.
    */
   public Object[] getSelectedDataSets()
   {
      TreePath[]                 selectedNodes = this.getSelectionPaths();
      DefaultMutableTreeNode     treeNode;
      ArrayList<Object>          dataedtList   = new ArrayList<>( 0 );

      if ( selectedNodes != null )
      {
         dataedtList.ensureCapacity( selectedNodes.length );
         for ( int idx1 = 0; idx1 < selectedNodes.length; ++idx1 )
         {
            treeNode = (DefaultMutableTreeNode)selectedNodes[ idx1 ].getLastPathComponent();

            // Only dataset rows are returned. Group and center nodes allow children and are
            // skipped even when they are selected.
            if ( treeNode.getAllowsChildren() )
            {
               continue;
            }

            dataedtList.add( treeNode.getUserObject() );
         }

         dataedtList.trimToSize();
      }

      return dataedtList.toArray();
   }

   /**
    * @return true if any dataset is selected in the tree.
    */
   public boolean isDataSetSelected()
   {
      TreePath[]  selectedNodes = this.getSelectionPaths();
      boolean     isSelected    = false;

      if ( selectedNodes != null )
      {
         for ( int idx1 = 0; idx1 < selectedNodes.length; ++idx1 )
         {
            // This uses the same rule as getSelectedDataSets: only nodes created with
            // allowsChildren false count as datasets.
            if (   ((DefaultMutableTreeNode)selectedNodes[ idx1 ].getLastPathComponent())
                          .getAllowsChildren() == false )
            {
               isSelected = true;
               break;
            }
         }
      }

      return isSelected;
   }

   /**
    * @return the airport sort type
    */
   public SortByType getAirportSortByType()
   {
      return airportSortByType;
   }

   /**
    * @return the FEA/FCA sort type
    */
   public SortByType getFcaFeaSortByType()
   {
      return fcaFeaSortByType;
   }

   /**
    * Set the airport sort type
    *
    * @param airportSortByType the airport sort type
    */
   public void setAirportSortByType(SortByType airportSortByType)
   {
      // Null and unchanged values are ignored, so the tree is rebuilt only when the grouping
      // really changes.
      if (airportSortByType != null && this.airportSortByType != airportSortByType)
      {
         this.airportSortByType = airportSortByType;

         // The regroup must come first, because the label and center counts that follow read the
         // new child layout.
         reloadAirportNode();
         updateAirportTreeNodeName();
         updateCenterAirportTreeNodeNames();
      }
   }

   /**
    * Set the FEA/FCA sort type
    *
    * @param fcaFeaSortByType the FEA/FCA sort type
    */
   public void setFcaFeaSortByType(SortByType fcaFeaSortByType)
   {
      if (fcaFeaSortByType != null && this.fcaFeaSortByType != fcaFeaSortByType)
      {
         this.fcaFeaSortByType = fcaFeaSortByType;

         reloadFcaFeaNode();
      }
   }

   /**
    * Sort the airport node list
    */
   public void reloadAirportNode()
   {
      reloadNode(airportTreeNode);
   }

   /**
    * Sort the FEA/FCA node list
    */
   public void reloadFcaFeaNode()
   {
      reloadNode(fcaFeaTreeNode);
   }

   /**
    * Expand treenode.
    *
    * @param node Node to expand.
    */
   private void expandNode( DefaultMutableTreeNode node )
   {
      // The path is always root plus node, which holds only for the direct children of the root.
      this.expandPath( new TreePath( new Object[]
                                     { treeModel.getRoot(), node } ) );
   }

   /**
    * Collapse treenode.
    *
    * @param node Node to collapse.
    */
   private void collapseNode( DefaultMutableTreeNode node )
   {
      this.collapsePath( new TreePath( new Object[]
                                       { treeModel.getRoot(), node } ) );
   }

   /**
    * Update the node with the given dataset information.
    *
    * @param node Node to update.
    * @param infos Dataset information to udpate in the node.
    * @return true of node is updated.
    */
   private boolean update( DefaultMutableTreeNode node,
                           DataSetInfo[]          infos )
   {
      // The depth-first walk reaches dataset leaves both directly under the node and under center
      // nodes; non-DataSetInfo nodes such as centers and the node itself are skipped.
      Enumeration                treeEnumeratr     = node.depthFirstEnumeration();
      DefaultMutableTreeNode     treeNode          = null;
      boolean                    isFound           = false;
      int                        idx2              = 0;
      int                        pruneCt           = 0;
      int                        updateCt          = 0;
      int                        remaining         = 0;
      boolean                    isUpdated     = false;

      // With no data, the node is cleared and reported as changed only if it had children.
      // Clearing an already empty node returns false.
      if (   infos     == null
          || infos.length == 0 )
      {
         if ( node.getChildCount() != 0 )
         {
            node.removeAllChildren();
            ((DefaultTreeModel)this.getModel()).reload( node );
            isUpdated = true;
         }

         return isUpdated;
      }

      List<DefaultMutableTreeNode> pruneNodeList  = new ArrayList<>();
      List<DataSetInfo>             insertInfoList = new ArrayList<>( Arrays.asList( infos ) );

      while ( treeEnumeratr.hasMoreElements() )
      {
         treeNode = (DefaultMutableTreeNode)treeEnumeratr.nextElement();

         if ( !(treeNode.getUserObject() instanceof DataSetInfo) )
         {
            continue;
         }

         isFound  = false;

         DataSetInfo oldDataInfo = (DataSetInfo)treeNode.getUserObject();

         for ( idx2 = 0; idx2 < infos.length; ++idx2 )
         {
            // Matching is by key alone and takes the first hit, so a duplicate key in infos leaves
            // its later copies in insertInfoList, where they are inserted as extra rows.
            if ( !oldDataInfo.getKey().equals( infos[ idx2 ].getKey() ) )
            {
               continue;
            }

            isFound = true;

            // Only a changed status replaces the stored info. Same-status entries keep their old
            // object and fire no event.
            if ( !oldDataInfo.getStatus().equals( infos[ idx2 ].getStatus() ) )
            {
               treeNode.setUserObject( infos[ idx2 ] );
               ((DefaultTreeModel)this.getModel()).nodeChanged( treeNode );
               isUpdated = true;
               ++updateCt;
            }
            // The matched entry is removed from the insert list, so only keys absent from the tree
            // remain to be inserted.
            insertInfoList.remove( infos[ idx2 ] );
            break;
         }

         if ( !isFound )
         {
            pruneNodeList.add( treeNode );
            isUpdated = true;
            ++pruneCt;
         }
      }

      // Pruning waits until the walk is finished, because removing nodes during the enumeration
      // would disturb it.
      pruneNodes( pruneNodeList );

      if ( (remaining = insertInfoList.size()) != 0 )
      {
         List<DefaultMutableTreeNode> newNodeList = new ArrayList<>( remaining );

         for ( DataSetInfo newDataInfo: insertInfoList )
         {
            treeNode = new DefaultMutableTreeNode( newDataInfo );
            // Marking the new node as unable to take children is what lets the selection methods
            // and the renderer treat it as a dataset.
            treeNode.setAllowsChildren( false );
            newNodeList.add( treeNode );
         }

         populateNodes( node, newNodeList );

         isUpdated = true;
      }

      // Level-4 trace of this update's counts; remaining is 0 when nothing was inserted.
      sInfo.writeEvent( 4,
                        "Parent Node= " + node + " updates= "  + updateCt
                        + " removals= " + pruneCt + " inserts= " + remaining
                        + " total nodes= " + node.getChildCount()
                        + " size= " + getSize() );
      return isUpdated;
   }

   /**
    * Parse the status from the description.
    *
    * @param description Description to parse.
    *
    * @return Parsed out status.
    */
   private String parseStatus( String description )
   {
      StringTokenizer strTokenizer = new StringTokenizer( description, STATUS_DELIMITER );
      StringBuffer    newDescription = new StringBuffer( strTokenizer.nextToken() );

      if ( strTokenizer.hasMoreTokens() )
      {
         newDescription.append( ' ' ).append( strTokenizer.nextToken() );
      }

      return newDescription.toString();
   }

   /**
    * Prune unused tree nodes.
    *
    * @param removalNodes Unused/extraneous tree nodes to be removed.
    */
   private void pruneNodes( List<DefaultMutableTreeNode> removalNodes )
   {
      for ( DefaultMutableTreeNode removalNode: removalNodes )
      {
         pruneNode( removalNode );
      }
   }

   /**
    * Prune unused tree node.
    *
    * @param removalNode Unused/extraneous tree node to be removed.
    *
    */
   private void pruneNode( DefaultMutableTreeNode removalNode )
   {
      // The three group nodes are never removed, even when they become empty.
      if (   removalNode  != airportTreeNode
          && removalNode  != fcaFeaTreeNode
          && removalNode  != userTreeNode )
      {
         MutableTreeNode parent = (MutableTreeNode)removalNode.getParent();

         ((DefaultTreeModel)this.getModel()).removeNodeFromParent( removalNode );

         // A center node left without airports is removed too. The recursion stops at a group node
         // because of the check above.
         if( parent.isLeaf() )
         {
            pruneNode( (DefaultMutableTreeNode)parent );
         }
      }
   }

   /**
    * Populate the parent with new data nodes.
    *
    * @param parentNode Parent node to populate with.
    * @param dataNodes New data nodes to add to parent.
    */
   private void populateNodes( DefaultMutableTreeNode       parentNode,
                               List<DefaultMutableTreeNode> dataNodes )
   {
      DefaultMutableTreeNode newParentNode  = null;
      SortByType                 sortByType     = SortByType.ELEMENT_ID;

      if ( parentNode == fcaFeaTreeNode )
      {
         sortByType = fcaFeaSortByType;
      }
      else if ( parentNode == airportTreeNode )
      {
         sortByType = airportSortByType;
      }

      for ( DefaultMutableTreeNode newDataNode: dataNodes )
      {
         // Center grouping applies to the Airport node and also to the user node whenever the
         // default ELEMENT_ID isn't used; the FEA/FCA node is never grouped by center.
         if (   sortByType  == SortByType.CENTER_ID
             && parentNode  != fcaFeaTreeNode )
         {
            AirportInfoDB  airportInfoDB = AirportInfoDB.instance();
            Enumeration    treeEnumeratr = parentNode.children();
            boolean        isFound       = false;
            String         centerId      = null;

            // Center grouping cannot work without airport data, so an empty database is an error
            // rather than a fallback to UNKNOWN.
            if (   airportInfoDB    == null
                || airportInfoDB.numAirports() == 0 )
            {
               throw new IllegalStateException( "Missing Airport information from "
                                                + "airports.dat file." );
            }

            AirportInfo airportInfo = airportInfoDB.getAirportInfo( ((DataSetInfo)newDataNode.getUserObject())
                                                                           .getKey() );

            if ( airportInfo != null )
            {
               centerId = airportInfo.getCenter();
            }
            else
            {
               sInfo.writeEvent( 128,
                                 "Missing Airport Information for: " + ((DataSetInfo)newDataNode.getUserObject())
                                                                                                .getKey() );
               centerId = UNKNOWN_CENTER_NODE;
            }

            while ( treeEnumeratr.hasMoreElements() )
            {
               newParentNode = (DefaultMutableTreeNode)treeEnumeratr.nextElement();

               // Center labels gain count suffixes, for example "ZNY (2 Proposed)", so an existing
               // center is matched by prefix. A center id that is a prefix of another would also
               // match here.
               if ( newParentNode.getUserObject().toString().startsWith( centerId ) )
               {
                  isFound = true;
                  break;
               }
            }

            if ( !isFound )
            {
               newParentNode = new DefaultMutableTreeNode( centerId );
               // A new center is inserted in CenterComparator order, and then the dataset is
               // placed under it below.
               populateNode( parentNode, newParentNode, CenterComparator.getInstance() );
            }
         }
         else if ( sortByType == SortByType.ELEMENT_ID )
         {
            newParentNode = parentNode;
         }
         else
         {
            sInfo.writeEvent( 128, "Unknown Sorting Type: " + sortByType +
                                   "Default sorting type Element ID used" );
            newParentNode = parentNode;
         }

         populateNode( newParentNode, newDataNode, DataSetComparator.getInstance() );
      }
   }

   /**
    * Populate the parent node with given tree node for inserting at proper
    * alphabetical locations.
    *
    * @param parentNode Parent node to populate with.
    * @param dataNode New data node to add to parent.
    * @param comparator comparator used to compare dataNode and parentNode
    *        children
    */
   private void populateNode( DefaultMutableTreeNode parentNode,
                              DefaultMutableTreeNode dataNode,
                              Comparator<Object>       comparator )
   {
      Object         dataNodeObj = dataNode.getUserObject();
      int            insIdx      = 0;

      // The insertion point is the first child that sorts after the new node, so equal keys go
      // after the existing ones. For example, inserting B among A, C gives index 1.
      if ( parentNode.isLeaf() == false )
      {
         Enumeration treeEnumeratr = parentNode.children();

         while ( treeEnumeratr.hasMoreElements() )
         {
            if ( comparator.compare( dataNodeObj,
                                     ((DefaultMutableTreeNode)treeEnumeratr.nextElement()).getUserObject() ) < 0 )
            {
               break;
            }

            ++insIdx;
         }
      }

      ((DefaultTreeModel)getModel()).insertNodeInto( dataNode, parentNode, insIdx );
   }

   /**
    * Reload (sort) a tree node list.
    *
    * @param node  Node to sort
    */
   private void reloadNode(DefaultMutableTreeNode node)
   {
      // The existing dataset nodes are reused: their user objects and allowsChildren flags survive
      // the rebuild under the new sort type.
      List<DefaultMutableTreeNode>   dataNodes = new ArrayList<>( node.getLeafCount() );
      Enumeration                      treeEnumeratr      = node.depthFirstEnumeration();
      DefaultMutableTreeNode           treeNode;

      while ( treeEnumeratr.hasMoreElements() )
      {
         treeNode = (DefaultMutableTreeNode)treeEnumeratr.nextElement();

         if ( treeNode.getUserObject() instanceof DataSetInfo )
         {
            dataNodes.add( treeNode );
         }
      }

      // Old center nodes are dropped along with everything else; populateNodes recreates only the
      // centers that are needed.
      node.removeAllChildren();
      ((DefaultTreeModel)this.getModel()).reload(node);
      populateNodes( node, dataNodes );
   }

   /**
    * Update the airport node name to display the number of airports.
    */
   private void updateAirportTreeNodeName()
   {
      String         nodeName = null;
      int            leafs    = 0;
      TreePath[]     paths    = this.getSelectionPaths();

      if ( !airportTreeNode.isLeaf() )
      {
         leafs = airportTreeNode.getLeafCount();
      }

      if ( airportSortByType == SortByType.ELEMENT_ID )
      {
         nodeName  = AIRPORT_NODE + " (" + leafs + ')';
      }
      else
      {
         // In center mode the label gives the total airport count with a singular or plural word,
         // for example "Center (1 Airport)".
         if (leafs == 1)
         {
            nodeName = CENTER_NODE + " (" + leafs + " Airport)";
         }
         else
         {
            nodeName = CENTER_NODE + " (" + leafs + " Airports)";
         }
      }

      airportTreeNode.setUserObject( nodeName );
      ((DefaultTreeModel)this.getModel()).nodeChanged( airportTreeNode );
      this.setSelectionPaths( paths );
   }

   /**
    * Update the tree node names of the center nodes under the airport node. The
    * count of the number of proposed and actual airports is updated.
    */
   private void updateCenterAirportTreeNodeNames()
   {
      if (airportSortByType == SortByType.CENTER_ID)
      {
         Enumeration centerNodes    =  airportTreeNode.children();
         Enumeration centerNodeEnum = null;

         DefaultMutableTreeNode centerNode   = null;
         DefaultMutableTreeNode airportNode  = null;

         TreePath[]  paths    = this.getSelectionPaths();

         String      nodeStatus  = null;
         int         status      = 0;
         int         actualNum   = 0;
         int         proposedNum = 0;
         String[]    words       = null;
         StringBuffer newCenterName = null;

         while (centerNodes.hasMoreElements())
         {
            centerNode     = (DefaultMutableTreeNode)centerNodes.nextElement();
            centerNodeEnum = centerNode.children();
            actualNum      = 0;
            proposedNum    = 0;

            while (centerNodeEnum.hasMoreElements())
            {
               airportNode = (DefaultMutableTreeNode)centerNodeEnum.nextElement();

               // Every child of a center is assumed to be a dataset node holding a DataSetInfo.
               nodeStatus  = ((DataSetInfo)airportNode.getUserObject()).getStatus();

               // ACTUAL is checked first, so a status containing both words counts as Actual only.
               // A status with neither word is not counted.
               status      = nodeStatus.indexOf("ACTUAL");

               if (status != -1)
               {
                  actualNum++;
               }
               else
               {
                  status = nodeStatus.indexOf("PROPOSED");

                  if (status != -1)
                  {
                     proposedNum++;
                  }
               }
            }

            // A center with no Proposed or Actual airports keeps its previous label.
            if (actualNum != 0 || proposedNum != 0)
            {
               // Only the first word of the old label is kept, so repeated refreshes replace the
               // count suffix instead of stacking it.
               words = ((String)centerNode.getUserObject()).split( "\\s" );

               newCenterName = new StringBuffer(words[0]).append(" (");

               if (proposedNum != 0 )
               {
                  newCenterName.append(proposedNum + " Proposed");

                  if ( actualNum != 0 )
                  {
                     newCenterName.append(", ");
                  }
               }

               if (actualNum != 0)
               {
                  newCenterName.append(actualNum + " Actual");
               }

               newCenterName.append(")");
               centerNode.setUserObject( newCenterName.toString() );
               ((DefaultTreeModel)this.getModel()).nodeChanged(centerNode);
            }
         }

         this.setSelectionPaths(paths);
      }
   }

   /**
    * Class for DataSetInfo
    *
    */
   public class DataSetInfo
   {
      protected String  dataStatus;
      protected ArrivalAirport.ElementType elemType;
      protected String  dataKey;

      /**
       * Constructor.
       *
       * @param dataKey Unique data field such as name or element id.
       * @param dataStatus Datset status or element validity status.
       * @param elemType {@link ArrivalAirport.ElementType} of the data set element
       *        or file type.
       */
      public DataSetInfo( String dataKey, String dataStatus, ArrivalAirport.ElementType elemType )
      {
         this.dataKey    = dataKey;
         this.dataStatus = dataStatus;
         this.elemType   = elemType;
      }

      /**
       * @return the data key.
       */
      public String getKey()
      {
         return dataKey;
      }

      /**
       * @return the element type.
       */
      public ArrivalAirport.ElementType getElementType()
      {
         return elemType;
      }

      /**
       * @return the data status.
       */
      public String getStatus()
      {
         return dataStatus;
      }

      /**
       * @param dataStatus the new data status.
       */
      public void setStatus( String dataStatus )
      {
         this.dataStatus = dataStatus;
      }

      @Override
      public String toString()
      {
         // The tree displays the status text, which parseStatus builds to begin with the line's
         // leading part.
         return dataStatus;
      }
   }

   /**
    * Class to compare dataset
    *
    */
   public static class DataSetComparator implements Comparator<Object>
   {
      private final static DataSetComparator INSTANCE = new DataSetComparator();

      /**
       * Constructor - Hide constructor for singleton creation
       */
      private DataSetComparator()
      {
      }

      /**
       * @return the DataSetComparator instance
       */
      public final static DataSetComparator getInstance()
      {
         return INSTANCE;
      }

      @Override
      public int compare( Object obj1, Object obj2 )
      {
         if (   obj1 instanceof DataSetInfo
             && obj2 instanceof DataSetInfo )
         {
            // Datasets are ordered by key. For mixed types, display strings are compared instead.
            return ((DataSetInfo)obj1).getKey().compareTo( ((DataSetInfo)obj2).getKey() );
         }

         return obj1.toString().compareTo( obj2.toString() );
      }
   }

   /**
    * Class to compare center ids
    *
    */
   public static class CenterComparator implements Comparator<Object>
   {
      private final static CenterComparator INSTANCE = new CenterComparator();

      /**
       * Constructor - Hide constructor for singleton creation
       */
      private CenterComparator()
      {
      }

      /**
       * @return the CenterComparator instance
       */
      public final static CenterComparator getInstance()
      {
         return INSTANCE;
      }

      @Override
      public int compare( Object obj1, Object obj2 )
      {
         // UNKNOWN always sorts last. Two UNKNOWN values fall through to compareTo and give 0.
         if (  obj2.toString().equals( UNKNOWN_CENTER_NODE ) )
         {
            if ( !obj1.toString().equals( UNKNOWN_CENTER_NODE ))
            {
               return -1;
            }
         }
         else if( obj1.toString().equals( UNKNOWN_CENTER_NODE ) )
         {
            return 1;
         }
         else
         {
            // Centers are ordered by descending first character, then ascending full string. For
            // example, "ZNY" comes before "ZAB" only by the tiebreak, and "ZOB" comes before
            // "KZZ".
            int diff = obj2.toString().charAt( 0 ) - obj1.toString().charAt( 0 );

            if ( diff != 0 )
            {
               return diff;
            }
         }

         return obj1.toString().compareTo( obj2.toString() );
      }
   }
}
