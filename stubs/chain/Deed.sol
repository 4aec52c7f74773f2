// Stand-in for the legacy registrar's deed, written for this project with the ABI its Scala binding calls.
pragma solidity 0.8.19;

contract Deed {
    event OwnerChanged(address newOwner);
    event DeedClosed();

    address payable constant BURN = payable(address(0xdead));

    address public registrar;
    address payable public owner;
    uint256 public creationDate;
    bool private active;

    constructor(address payable initialOwner) payable {
        registrar = msg.sender;
        owner = initialOwner;
        creationDate = block.timestamp;
        active = true;
    }

    modifier onlyRegistrar() {
        require(msg.sender == registrar, "registrar only");
        _;
    }

    modifier onlyActive() {
        require(active, "deed closed");
        _;
    }

    function setOwner(address payable newOwner) external onlyRegistrar {
        require(newOwner != address(0), "zero owner");
        owner = newOwner;
        emit OwnerChanged(newOwner);
    }

    function setRegistrar(address newRegistrar) external onlyRegistrar {
        registrar = newRegistrar;
    }

    // Keeps the balance (this payment included) at newValue, refunding the excess to the owner.
    function setBalance(uint256 newValue) external payable onlyRegistrar onlyActive {
        require(address(this).balance >= newValue, "balance too low");
        uint256 excess = address(this).balance - newValue;
        if (excess > 0) owner.transfer(excess);
    }

    // Refunds refundRatio/1000 of the balance to the owner and burns the rest.
    function closeDeed(uint256 refundRatio) external onlyRegistrar onlyActive {
        require(refundRatio <= 1000, "ratio over 1000");
        active = false;
        BURN.transfer(address(this).balance * (1000 - refundRatio) / 1000);
        emit DeedClosed();
        owner.transfer(address(this).balance);
    }

    function destroyDeed() external {
        require(!active, "deed active");
        selfdestruct(owner);
    }
}
