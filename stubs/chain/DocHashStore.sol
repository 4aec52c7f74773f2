// Stand-in for the document-hash store, written for this project from the ABI and comments of its Scala binding.
pragma solidity 0.8.19;

contract DocHashStore {
    event Amended(bytes32 docHash, string name, string description, address updater, uint256 priorUpdateBlockNumber);
    event Authorized(address user);
    event Closed(address closer, uint256 timestamp);
    event Deauthorized(address user);
    event Opened(address admin, uint256 timestamp);
    event Stored(bytes32 docHash, uint256 timestamp, string name, string description, address filer);

    struct Doc {
        bool stored;
        string name;
        string description;
        address filer;
        uint256 timestamp;
        uint256 lastUpdateBlock;
    }

    address public admin;
    bool public closed;
    uint256 public openTime;
    uint256 public closeTime;
    bytes32[] public docHashes;
    mapping(address => bool) public authorized;
    mapping(bytes32 => Doc) private docs;

    constructor() {
        admin = msg.sender;
        openTime = block.timestamp;
        emit Opened(msg.sender, block.timestamp);
    }

    modifier onlyAdmin() {
        require(msg.sender == admin, "admin only");
        _;
    }

    function canUpdate(address user) public view returns (bool) {
        return !closed && (user == admin || authorized[user]);
    }

    function authorize(address filer) external onlyAdmin {
        authorized[filer] = true;
        emit Authorized(filer);
    }

    function deauthorize(address filer) external onlyAdmin {
        authorized[filer] = false;
        emit Deauthorized(filer);
    }

    function close() external onlyAdmin {
        require(!closed, "already closed");
        closed = true;
        closeTime = block.timestamp;
        emit Closed(msg.sender, block.timestamp);
    }

    function store(bytes32 docHash, string calldata name, string calldata description) external {
        require(canUpdate(msg.sender), "not allowed to update");
        require(!docs[docHash].stored, "already stored");
        docs[docHash] = Doc(true, name, description, msg.sender, block.timestamp, block.number);
        docHashes.push(docHash);
        emit Stored(docHash, block.timestamp, name, description, msg.sender);
    }

    function amend(bytes32 docHash, string calldata name, string calldata description) external {
        require(canUpdate(msg.sender), "not allowed to update");
        Doc storage doc = docs[docHash];
        require(doc.stored, "not stored");
        uint256 prior = doc.lastUpdateBlock;
        doc.name = name;
        doc.description = description;
        doc.lastUpdateBlock = block.number;
        emit Amended(docHash, name, description, msg.sender, prior);
    }

    function isStored(bytes32 docHash) external view returns (bool) { return docs[docHash].stored; }
    function name(bytes32 docHash) external view returns (string memory) { return docs[docHash].name; }
    function description(bytes32 docHash) external view returns (string memory) { return docs[docHash].description; }
    function filer(bytes32 docHash) external view returns (address) { return docs[docHash].filer; }
    function timestamp(bytes32 docHash) external view returns (uint256) { return docs[docHash].timestamp; }
    function size() external view returns (uint256) { return docHashes.length; }
}
