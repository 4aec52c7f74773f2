// Stand-in for the name service's reverse registrar, written for this project with the ABI its Scala binding calls.
pragma solidity 0.8.19;

interface ENS {
    function setSubnodeOwner(bytes32 node, bytes32 label, address owner) external;
}

contract ReverseRegistrar {
    // namehash("addr.reverse")
    bytes32 public constant rootNode = 0x91d1777781884d03a6757a803996e38de2a42967fb37eeaca72729271025a9e2;

    ENS public ens;

    constructor(ENS ensAddr) {
        ens = ensAddr;
    }

    // Gives owner the ENS node of the sender's reverse name.
    function claim(address owner) external returns (bytes32) {
        bytes32 label = sha3HexAddress(msg.sender);
        ens.setSubnodeOwner(rootNode, label, owner);
        return keccak256(abi.encodePacked(rootNode, label));
    }

    function node(address addr) external pure returns (bytes32) {
        return keccak256(abi.encodePacked(rootNode, sha3HexAddress(addr)));
    }

    // keccak256 of the lowercase hex of addr, without 0x.
    function sha3HexAddress(address addr) private pure returns (bytes32) {
        bytes memory digits = "0123456789abcdef";
        bytes memory hex40 = new bytes(40);
        uint160 v = uint160(addr);
        for (uint256 i = 40; i > 0; i--) {
            hex40[i - 1] = digits[v & 0xf];
            v >>= 4;
        }
        return keccak256(hex40);
    }
}
